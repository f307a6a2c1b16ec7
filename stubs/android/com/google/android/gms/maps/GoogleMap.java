// Stand-in for Google Maps' GoogleMap: keeps the markers, camera, info window adapter and
// my-location flag the app sets, and the info window views it asks the adapter for; draws nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private InfoWindowAdapter mInfoWindowAdapter;
    private boolean mMyLocationEnabled;
    private LatLng mCameraTarget;
    private float mCameraZoom;
    private Marker mInfoWindowMarker;
    private final List<View> mInfoWindowDrawings = new ArrayList<>();

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this);
        mMarkers.add(marker);
        return marker;
    }

    /** The markers added so far, in order. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(mMarkers);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.mTarget;
        mCameraZoom = update.mZoom;
    }

    /** Null until the camera is first moved. */
    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mCameraZoom;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /** Null restores the default info window. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    /**
     * For Marker.showInfoWindow: the adapter's view (getInfoWindow, else getInfoContents) is asked
     * for at once and kept. The real map draws it then into a still picture, so later changes to
     * the view don't reach the screen.
     */
    public void showInfoWindow(Marker marker) {
        mInfoWindowMarker = marker;
        View view = mInfoWindowAdapter.getInfoWindow(marker);
        mInfoWindowDrawings.add(view != null ? view : mInfoWindowAdapter.getInfoContents(marker));
    }

    public boolean isInfoWindowShown(Marker marker) {
        return mInfoWindowMarker == marker;
    }

    /** The info window views asked for so far, in order; the last is the one on the screen. */
    public List<View> getInfoWindowDrawings() {
        return new ArrayList<>(mInfoWindowDrawings);
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }
}
