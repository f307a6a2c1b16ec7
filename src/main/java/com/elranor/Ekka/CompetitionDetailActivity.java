/*
 * Shows one competition passed in as a serialized Reward_Competition: its business, name, fine
 * print, images and a small map of the business location. onCreate reads the extra and calls
 * initializeUI, which fills the views, stores the location in latLng and asks the map fragment for
 * its map. onMapReady later places the marker and sets icon_url and image_url from EkkaMapView's
 * shared location list. The map text passes latLng, the names and those two URLs to
 * DetailMapActivity, so before onMapReady has run both URLs are still null.
 */
package com.elranor.Ekka;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.elranor.model.RewardCompetitionLocations;
import com.elranor.model.Reward_Competition;
import com.elranor.widget.PicassoMarker;
import com.elranor.zippyapi.ZippyApi;

public class CompetitionDetailActivity extends BaseActivity implements OnMapReadyCallback {


    Reward_Competition reward_competition;
    Context mContext;
    private GoogleMap mMap;
    private LatLng latLng;
    private String icon_url, image_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.activity_competition_detail);

        //From Previous Activity
        final String EXTRA_ITEM = "reward_competition";
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");

        // The caller must put a Reward_Competition under this key; nothing here checks for null
        // before initializeUI reads its business and name.
        reward_competition = (Reward_Competition) getIntent().getSerializableExtra(EXTRA_ITEM);

        initializeUI();


    }


    private void initializeUI() {
        mContext = this;


        Button qr_code_scan_button = findViewById(R.id.qr_code_scan_button);

        qr_code_scan_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CompetitionDetailActivity.this,CompetitionQRCodeActivity.class);
                startActivity(i);
            }
        });

        TextView txt_business = findViewById(R.id.txt_business_name);
        TextView txt_competition_name = findViewById(R.id.txt_competition_name);
        TextView txt_list_terms = findViewById(R.id.txt_list_terms);
        final ImageView img_logo = findViewById(R.id.backdrop);
        final ImageView img_business_logo = findViewById(R.id.img_business_logo);
        txt_business.setText(reward_competition.business.name);
        txt_competition_name.setText(reward_competition.name);

        txt_list_terms.setText(reward_competition.fine_print);


        final String ItemImageUrl = ZippyApi.addBaseUrlScheme(reward_competition.image);


        if (!TextUtils.isEmpty(ItemImageUrl)) {
            Picasso.with(mContext)
                    .load(ItemImageUrl)
                    .into(img_logo, new com.squareup.picasso.Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            // The pixel at (2, 2) of the loaded bitmap colours the view's
                            // background, so any part the image does not cover matches the colour
                            // near its corner.
                            Bitmap bitmap = ((BitmapDrawable) img_logo.getDrawable()).getBitmap();
                            int color = bitmap.getPixel(2, 2);
                            img_logo.setBackgroundColor(color);
                        }
                    });
        }


        String imageUrl = reward_competition.business.getSanitizedLogoUrl();

        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .into(img_business_logo, new com.squareup.picasso.Callback.EmptyCallback() {
                        @Override
                        public void onSuccess() {
                            Bitmap bitmap = ((BitmapDrawable) img_business_logo.getDrawable()).getBitmap();
                            int color = bitmap.getPixel(2, 2);
                            img_business_logo.setBackgroundColor(color);
                        }
                    });
        }
        // Set before the map is requested because onMapReady centres on it and the map text's
        // click passes it on as a Parcelable.
        latLng = new LatLng(reward_competition.business.location.latitude, reward_competition.business.location.longitude);

        // mMap is set only in onMapReady, so on this first pass it is null and getMapAsync calls
        // back to this activity later.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.competition_MapView);
            mapFragment.getMapAsync(this);
        }

        TextView txt_map_click = findViewById(R.id.txt_map);
        txt_map_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything goes into one Bundle under the extra "bundle", keyed loc,
                // business_name, name, icon_url and image_url.
                Intent i = new Intent(CompetitionDetailActivity.this, DetailMapActivity.class);
                Bundle args = new Bundle();
                args.putParcelable( "loc", latLng );
                args.putString("business_name",reward_competition.business.name);
                args.putString("name",reward_competition.name);
                args.putString("icon_url",icon_url);
                args.putString("image_url",image_url);

                i.putExtra("bundle",args);
                startActivity(i);
            }
        });

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen with the same reverse slide as Back.
            case android.R.id.home:
                // handle close button click here
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // CustomInfoWindowAdapter reads the marker's title and splits its snippet to fill the info
        // window.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(CompetitionDetailActivity.this));
        // setMyLocationEnabled needs ACCESS_FINE_LOCATION granted, so the my-location layer is
        // turned on only when it already is; this screen never asks for the permission.
        if (checkLocationPermission()) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        }

        LatLng ekkaShowgrounds = latLng;
        // An empty tag list counts as no tags. When several locations match, the last one wins.
        // When none match, icon_url keeps its earlier value.
        if (EkkaMapView.rewardCompetitionLocations !=null && reward_competition.tags != null && !reward_competition.tags.isEmpty()) {

                for (RewardCompetitionLocations locations : EkkaMapView.rewardCompetitionLocations) {
                    // Matching compares each location's title, ignoring case, with the first tag
                    // only; for example tags ["Food", "Rides"] pick a location titled "food",
                    // never one titled "Rides".
                    if(locations.title.equalsIgnoreCase(reward_competition.tags.get(0))) {

                        icon_url = locations.logo;
                        image_url = locations.image;
                    }

                }

                // CustomInfoWindowAdapter splits the snippet on "-"; EkkaMapView.snippet keeps a
                // name's own hyphens out of that split.
                final Marker myMarker = mMap.addMarker(new MarkerOptions()
                        .title(reward_competition.business.name)
                        .snippet(EkkaMapView.snippet(reward_competition.name, null))
                        .position(ekkaShowgrounds));

                // The business icon is loaded into the marker through PicassoMarker, which Picasso
                // receives as its load target.
                PicassoMarker marker = new PicassoMarker(myMarker);
                Picasso.with(mContext).load(ZippyApi.addBaseUrlScheme(icon_url)).into(marker);
            }

        else {

            // With no tags or no location list, "no_url" is what DetailMapActivity receives for
            // both URLs, and the marker gets no snippet, so its info window shows just the
            // business name.
            icon_url = "no_url";
            image_url="no_url";

            mMap.addMarker(new MarkerOptions().
                    position(ekkaShowgrounds).
                    title(reward_competition.business.name));
        }
        // Zoom 16 with every gesture off keeps the preview fixed on the business; the full map is
        // reached through the map text.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ekkaShowgrounds, 16));
        mMap.getUiSettings().setAllGesturesEnabled(false);

    }

    /**
     * Only reports whether fine location is granted; it uses mContext, which initializeUI set
     * before the map could be requested.
     */
    public boolean checkLocationPermission() {
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }

}
