/*
 * Shows one reward competition passed in through the launching intent: business name, reward name,
 * fine print, a backdrop image and a business logo loaded with Picasso, and a small map centred on
 * the business location. The reward is kept in a static field that TimerService also reads, so
 * this screen must have been opened before that service is created. The map callback fills
 * icon_url and image_url, which the map-link click handler then forwards to DetailMapActivity. The
 * activate button opens ActivateRewardActivity and closes this screen.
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.elranor.BaseActivity;
import com.elranor.R;
import com.elranor.model.RewardCompetitionLocations;
import com.elranor.model.Reward_Competition;
import com.elranor.widget.PicassoMarker;
import com.elranor.zippyapi.ZippyApi;

public class RewardDetailActivity extends BaseActivity  implements OnMapReadyCallback{
    private GoogleMap mMap;
    Context mContext;
    /**
     * Static so TimerService can read activations.period from it; it holds whichever reward this
     * activity last opened.
     */
    public static Reward_Competition reward_competition;
    private LatLng latLng;
    private String icon_url;
    private String image_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enter slides in from the right; the back and up paths use the reverse pair so the screen
        // leaves to the right.
        overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
        setContentView(R.layout.activity_reward_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("");
        final String EXTRA_ITEM = "reward_competition";

        // A launch without this extra leaves the field null, and initializeUI reads its fields at
        // once.
        reward_competition = (Reward_Competition) getIntent().getSerializableExtra(EXTRA_ITEM);
        initializeUI();
    }
    /**
     * Runs from onCreate after reward_competition is set; it sets mContext, which the Picasso
     * calls and checkLocationPermission use later.
     */
    private void initializeUI(){
        mContext = this;
        Button activate_reward_button = findViewById(R.id.activate_reward_button);
        activate_reward_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(RewardDetailActivity.this,ActivateRewardActivity.class);
                startActivity(i);
                // Finishing here means Back from the activation screen does not return to this
                // detail screen.
                finish();
            }
        });
        TextView txt_business = findViewById(R.id.txt_business_name);
        TextView txt_reward_name = findViewById(R.id.txt_reward_name);
        TextView txt_list_terms = findViewById(R.id.txt_list_terms);

        final ImageView img_logo =  findViewById(R.id.backdrop);
        final ImageView img_business_logo =  findViewById(R.id.img_business_logo);

        txt_business.setText(reward_competition.business.name);
        txt_reward_name.setText(reward_competition.name);
        txt_list_terms.setText(reward_competition.fine_print);
        // The load is skipped when the result is null or empty, leaving the backdrop view as laid
        // out.
        String ItemImageUrl = ZippyApi.addBaseUrlScheme(reward_competition.image);
        if (!TextUtils.isEmpty(ItemImageUrl)) {
            Picasso.with(mContext)
                    .load(ItemImageUrl)
                    .into(img_logo, new Callback.EmptyCallback() {
                        @Override public void onSuccess()
                        {
                            // After a successful load the view holds a BitmapDrawable; the pixel
                            // at (2,2) near the top-left corner becomes the view's background
                            // colour. getPixel throws if the bitmap is smaller than 3 by 3 pixels.
                            Bitmap bitmap = ((BitmapDrawable) img_logo.getDrawable()).getBitmap();
                            int color = bitmap.getPixel(2,2);
                            img_logo.setBackgroundColor(color);
                        }
                    });
        }
        String imageUrl = reward_competition.business.getSanitizedLogoUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(mContext)
                    .load(imageUrl)
                    .into(img_business_logo , new Callback.EmptyCallback() {
                        @Override public void onSuccess()
                        {
                            // Same corner-pixel sampling as the backdrop, applied to the logo
                            // view.
                            Bitmap bitmap = ((BitmapDrawable) img_business_logo.getDrawable()).getBitmap();
                            int color = bitmap.getPixel(2,2);
                            img_business_logo.setBackgroundColor(color);
                        }
                    });
        }
        // Captured once here and used both as the marker position in onMapReady and as the "loc"
        // extra for DetailMapActivity.
        latLng = new LatLng(reward_competition.business.location.latitude,reward_competition.business.location.longitude);
        // initializeUI runs only from onCreate, so mMap is still null here; the map arrives later
        // through onMapReady on the main thread.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.reward_MapView);
            mapFragment.getMapAsync(this);
        }

        final TextView txt_map_click = findViewById(R.id.txt_map);
        txt_map_click.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent i = new Intent(RewardDetailActivity.this,DetailMapActivity.class);
                Bundle args = new Bundle();
                args.putParcelable("loc",latLng);
                args.putString("business_name",reward_competition.business.name);
                args.putString("name",reward_competition.name);
                // icon_url and image_url are null if this is tapped before onMapReady runs, and
                // also when the reward has tags but no location title matches the first one.
                args.putString("icon_url",icon_url);
                args.putString("image_url",image_url);
                i.putExtra("bundle", args);
                startActivity(i);
            }
        });
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse of the enter animation, so the screen slides back out to the right.
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar up arrow finishes the screen with the same exit animation as Back.
            case android.R.id.home:
                this.finish();
                overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressWarnings({"MissingPermission"})
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
        // The my-location layer is enabled only when fine location is granted; this runtime check
        // is what the MissingPermission suppression relies on.
        if (checkLocationPermission()) {
            if(mMap != null)
                mMap.setMyLocationEnabled (true);
        }
        LatLng ekka_showgrounds = latLng;
        // An empty tag list counts as no tags.
        if(EkkaMapView.rewardCompetitionLocations != null && reward_competition.tags != null && !reward_competition.tags.isEmpty()){
            // Pick the icon and image of the location matching the first tag
            for(RewardCompetitionLocations locations : EkkaMapView.rewardCompetitionLocations){
                // The loop never breaks, so if several titles match the first tag the last match
                // wins; with no match both URLs keep their earlier values.
                if(locations.title.equalsIgnoreCase(reward_competition.tags.get(0)))
                {
                    icon_url = locations.logo;
                    image_url = locations.image;
                }
            }
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .title(reward_competition.business.name)
                    .snippet(EkkaMapView.snippet(reward_competition.name, null))
                    .position(ekka_showgrounds));
            PicassoMarker  myMarker = new PicassoMarker(marker);
            // The marker icon is set asynchronously through PicassoMarker once Picasso has loaded
            // icon_url.
            Picasso.with(mContext).load(ZippyApi.addBaseUrlScheme(icon_url)).into(myMarker);

        }else{
            // These "no_url" values are what DetailMapActivity receives when there is no location
            // list or no tags.
            icon_url = "no_url";
            image_url = "no_url";
            mMap.addMarker(new MarkerOptions().position(ekka_showgrounds).title(reward_competition.business.name));
        }

        // Zoom level 16 around the business, with every gesture off, so the preview stays fixed;
        // the map text link opens the full map.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ekka_showgrounds, 16));
        mMap.getUiSettings().setAllGesturesEnabled(false);
    }

    public boolean checkLocationPermission() {
        // Uses mContext, which initializeUI sets, so this is valid only after initializeUI has
        // run.
        int result = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        return result == PackageManager.PERMISSION_GRANTED;
    }
}
