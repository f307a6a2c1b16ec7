/*
 * Reads the "bundle" extra, titles the toolbar with the business name, then asks the map fragment
 * for its map. onMapReady places the single marker, loads its icon through Picasso when there is a
 * usable URL, and centres the camera on the place. Up and back both leave with the reverse of the
 * slide used on entry.
 */
package com.elranor.Ekka;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.elranor.BaseActivity;
import com.elranor.R;
import com.elranor.widget.PicassoMarker;
import com.elranor.zippyapi.ZippyApi;

/**
 * Full-screen map with one marker at the place of a reward or competition. The "bundle" extra
 * holds "loc" (LatLng), "business_name", "name", "icon_url" and "image_url"; the two URLs may be
 * null or "no_url" when the caller had none.
 */
public class DetailMapActivity extends BaseActivity implements OnMapReadyCallback {

    private Bundle mArgs;
    /** Kept so Picasso, which holds targets weakly, still sets the icon. */
    private PicassoMarker mMarkerTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_detail_map);

        // The caller must pass this bundle: both onCreate and onMapReady read it without a null
        // check.
        mArgs = getIntent().getBundleExtra("bundle");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mArgs.getString("business_name"));

        // getMapAsync calls onMapReady on the main thread once the map is ready, so every marker
        // setup waits until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.detail_map);
        mapFragment.getMapAsync(this);
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onMapReady(GoogleMap googleMap) {
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
        // GoogleMap.setMyLocationEnabled throws a SecurityException without the permission, so the
        // location layer is only turned on when fine location is already granted; otherwise the
        // map shows without it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        LatLng loc = mArgs.getParcelable("loc");
        String iconUrl = mArgs.getString("icon_url");
        String imageUrl = mArgs.getString("image_url");
        // CustomInfoWindowAdapter reads the snippet as "description-imageUrl".
        boolean hasImage = !TextUtils.isEmpty(imageUrl) && !imageUrl.equals("no_url");
        // With an image URL of "no_url" or empty, null is passed and the snippet is the name
        // alone, so the info window shows no picture.
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(loc)
                .title(mArgs.getString("business_name"))
                .snippet(EkkaMapView.snippet(mArgs.getString("name"), hasImage ? imageUrl : null)));
        // Without a usable icon URL the marker keeps the default pin.
        if (!TextUtils.isEmpty(iconUrl) && !iconUrl.equals("no_url")) {
            mMarkerTarget = new PicassoMarker(marker);
            Picasso.with(this).load(ZippyApi.addBaseUrlScheme(iconUrl)).into(mMarkerTarget);
        }
        // Zoom 16 puts the single marker at street level; moveCamera jumps there without
        // animation.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 16));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish so the reverse slide replaces the default exit animation.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
