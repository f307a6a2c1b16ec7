package com.elranor.Ekka;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.elranor.Log;
import com.elranor.R;
import com.elranor.model.RewardCompetitionCollection;
import com.elranor.model.RewardCompetitionLocations;
import com.elranor.model.Reward_Competition;
import com.elranor.widget.PicassoMarker;
import com.elranor.zippyapi.ZippyApi;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Map page of the Ekka section: one marker per catalogue location, with the location logo as icon
 * and the names of the rewards and competitions held there in the info window.
 */
public class EkkaMapView extends Fragment implements OnMapReadyCallback {

    /**
     * The map while this page shows, else null. MainActivity turns on my-location here once the
     * permission is granted.
     */
    public static GoogleMap mMap;
    /**
     * The catalogue's locations from the last load. The detail screens look up the icon and image
     * of a tag here; null until this page has loaded once.
     */
    public static List<RewardCompetitionLocations> rewardCompetitionLocations;

    /** Picasso holds targets weakly, so the marker targets are kept here until they load. */
    private final List<PicassoMarker> mMarkerTargets = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ekka_map_view, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.ekka_map);
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity()));
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        // The locations come with the catalogue (POST /reports/ekka/catalogue/v1).
        ZippyApi.getInstance().getListRewardCompetition(new Callback<RewardCompetitionCollection>() {
            @Override
            public void success(RewardCompetitionCollection collection, Response response) {
                if (!isAdded() || collection == null || collection.locations == null) {
                    return;
                }
                rewardCompetitionLocations = collection.locations;
                for (RewardCompetitionLocations location : collection.locations) {
                    addMarker(googleMap, location, collection.reward_competitions);
                }
                if (!collection.locations.isEmpty()) {
                    RewardCompetitionLocations first = collection.locations.get(0);
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(first.latitude, first.longitude), 16));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // ZippyApi has already reported the error.
                Log.e(error);
            }
        });
    }

    /**
     * A marker snippet as CustomInfoWindowAdapter reads it, "description-imageUrl" split on "-":
     * hyphens in the description become non-breaking hyphens (U+2011, drawn alike) and those in
     * the URL "%2D" (the same URL). A null image URL gives the description alone.
     */
    static String snippet(String description, String imageUrl) {
        String text = description == null ? "" : description.replace("-", "\u2011");
        return imageUrl == null ? text : text + "-" + imageUrl.replace("-", "%2D");
    }

    /**
     * The snippet holds the names of the items whose first tag is the location's title, then the
     * location image.
     */
    private void addMarker(GoogleMap googleMap, RewardCompetitionLocations location, List<Reward_Competition> items) {
        StringBuilder names = new StringBuilder();
        if (items != null) {
            for (Reward_Competition item : items) {
                if (item.tags != null && !item.tags.isEmpty() && location.title.equalsIgnoreCase(item.tags.get(0))) {
                    names.append(names.length() > 0 ? ", " : "").append(item.name);
                }
            }
        }
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(location.latitude, location.longitude))
                .title(location.title)
                .snippet(snippet(names.toString(), location.image)));
        PicassoMarker target = new PicassoMarker(marker);
        mMarkerTargets.add(target);
        Picasso.with(getActivity()).load(ZippyApi.addBaseUrlScheme(location.logo)).into(target);
    }
}
