// Stand-in for Google Maps' Marker: a marker placed on a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker; the options must have a position. */
    public Marker(MarkerOptions options, GoogleMap map) {
        if (options.mPosition == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /** As a tap on the marker does: the map draws its info window now (see GoogleMap). */
    public void showInfoWindow() {
        mMap.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return mMap.isInfoWindowShown(this);
    }

    public synchronized void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    /** The icon set with setIcon, or null for the default icon. */
    public synchronized BitmapDescriptor getIcon() {
        return mIcon;
    }
}
