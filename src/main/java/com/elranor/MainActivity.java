/*
 * Hosts the signed-in part of the app: a bottom navigation bar swaps the check-in, cards, Ekka and
 * points fragments into one container, optionally preselected by a "deeplink" extra. At start it
 * checks Google Play services and stops setup if they are missing. It also records an install or
 * upgrade analytics event, seeds the terms and privacy version prefs, and asks for location
 * permission. Whenever the API session is not authorized, either on resume or through an
 * EventUnauthorized event, it sends the user to LandingActivity and finishes. Granting location
 * starts the Bluedot adapter and turns on the map's my-location layer.
 */
package com.elranor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.elranor.Ekka.EkkaMapView;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    /**
     * Both request codes are 1, but they come back through different callbacks: onActivityResult
     * and onRequestPermissionsResult.
     */
    private final static int SETTINGS_ACTIVITY_REQUEST_CODE = 1;
    private static final int PERMISSION_LOCATION_REQUEST_CODE = 1;

    private android.support.v4.app.FragmentManager fragmentManager;
    /**
     * Holds the last fragment chosen in the bottom navigation; it is replaced with a new instance
     * on every selection.
     */
    private android.support.v4.app.Fragment fragment;

    private ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private BottomNavigationView mBottomNavigation;

    private TextView mUserName;
    private TextView mUserEmail;
    private ImageView mUserProfileImage;

    /**
     * Static, so it is shared across instances; onCreate overwrites it with the "id" extra, which
     * can be null.
     */
    public static String id = "0";
    String deepLink;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate so it applies to the windows and views created
        // from here on.
        setTheme(R.style.Base_Theme_AppTheme);

        super.onCreate(savedInstanceState);

        // Without Play services the activity stops here, with no content view, no navigation and
        // no EventBus registration.
        if (!checkGooglePlayServicesAvailable()) {
            return;
        }

        deepLink = getIntent().getStringExtra("deeplink");
        id = getIntent().getStringExtra("id");

        setContentView(R.layout.activity_main);

        // Runs before the UI is built, so install/upgrade tracking and the prefs seeding happen on
        // every launch of this screen.
        startupCheck();
        checkLocationPermissions();

        //setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar();

        fragmentManager = getSupportFragmentManager();

        mBottomNavigation = findViewById(R.id.bottom_navigation);

        mBottomNavigation.setOnNavigationItemSelectedListener(
            new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    // An item id not listed here leaves the previous fragment in place, and that
                    // fragment is committed again.
                    switch (item.getItemId()) {
                        case R.id.nav_checkin:
                            fragment = new CheckinFragment();
                            break;

                        case R.id.nav_cards:
                            fragment = new LoyaltyCardsFragment();
                            break;

                        case R.id.nav_ekka:
                            fragment = new EkkaFragment();
                            break;

                        case R.id.nav_points:
                            fragment = new PointsFragment();
                            break;
                    }

                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // Allows the commit even after state has been saved, at the cost of losing the
                    // change if the activity is restored.
                    ft.replace(R.id.main_container, fragment).commitAllowingStateLoss();

                    return true;
                }
            });

        // Selecting the item calls the listener above, which puts CheckinFragment into the
        // container as the default screen.
        mBottomNavigation.setSelectedItemId(R.id.nav_checkin);


        //handle deeplink
        if (deepLink != null) {
            // A known deep link selects its tab a second time, replacing the default check-in
            // fragment; an unknown one is logged and the default stays.
            switch (deepLink) {
                case "/checkin":
                    mBottomNavigation.setSelectedItemId(R.id.nav_checkin);
                    break;
                case "/cards":
                    mBottomNavigation.setSelectedItemId(R.id.nav_cards);
                    break;
                default:
                    android.util.Log.e("UNKNOWN", "Unknown deep link: " + deepLink + ". Falling back to main activity.");
                    break;
            }
        }

        if (savedInstanceState == null) {
            SharedPreferences userPrefs = getSharedPreferences("User", Context.MODE_PRIVATE);
            // The listener is kept in a final field because SharedPreferences holds registered
            // listeners only weakly; a fresh lambda or anonymous instance could be collected.
            userPrefs.registerOnSharedPreferenceChangeListener(mUserPrefsListerner);
        }

        EventBus.getDefault().register(this);
    }


    // shared prefs listener
    private final SharedPreferences.OnSharedPreferenceChangeListener mUserPrefsListerner =
        new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            }
        };


    @SuppressWarnings("unused")
    public void onEvent(ZippyApp.EventUnauthorized event) {
        //Clean up logged-in session and return to landing page
        if (!isFinishing())
        {
            // The isFinishing guard keeps repeated unauthorized events from logging out and
            // launching the landing page more than once.
            ZippyApp.getTracker().send(new HitBuilders.EventBuilder().setCategory("Account").setAction("Logout").setLabel("Auto Unauthorized").build());

            ZippyApi.getInstance().logout();
            Intent myIntent = new Intent().setClass(this, LandingActivity.class);
            // Clearing the task removes this and any other activities, so the back button cannot
            // return to a signed-out screen.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {

        // Unregisters from the EventBus and the user prefs before super.onDestroy.
        EventBus.getDefault().unregister(this);

        SharedPreferences userPrefs = getSharedPreferences("User", Context.MODE_PRIVATE);
        userPrefs.unregisterOnSharedPreferenceChangeListener(mUserPrefsListerner);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //if not logged in, switch to landing page
        if (!ZippyApi.getInstance().isAuthorized()) {
            Intent myIntent = new Intent(this, LandingActivity.class);
            // Runs on every resume, so a logout done elsewhere, such as in settings, returns the
            // user to the landing page.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(myIntent);
            finish();
        } else {
            // Only signed-in sessions reach this refresh.
            ZippyApp.refreshWithTimeCheck();
        }
    }

    private void updateUserName() {
    }

    private void updateUserEmail() {
    }

    private void updateUserProfilePic() {
    }

    //callback from settings activity
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == SETTINGS_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK from settings closes this activity; other results leave it open.
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                //show settings
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivityForResult(settingsIntent, SETTINGS_ACTIVITY_REQUEST_CODE);
                break;
        }

        // Returns true for every item, including ones not handled in the switch.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a three-page pager of check-in, Ekka and cards; it is not called from onCreate.
     */
    private void setupViewPager(ViewPager viewPager) {
        Adapter adapter = new Adapter(getSupportFragmentManager());
        adapter.addFragment(new CheckinFragment(), "Check In");
        adapter.addFragment(new EkkaFragment(), "Ekka");
        adapter.addFragment(new LoyaltyCardsFragment(), "Cards");
        viewPager.setAdapter(adapter);
        // A limit of 3 with three pages keeps every page fragment alive while the user swipes.
        viewPager.setOffscreenPageLimit(3);
    }


    static class Adapter extends FragmentPagerAdapter {
        /**
         * Index-aligned with mFragmentTitles; addFragment is the only writer and appends to both,
         * so the two lists stay the same length.
         */
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    private void startupCheck() {
        // A stored version of 0 means this code has never recorded a version on the device.
        int prevVersion = AppPrefs.getSharedPreferences().getInt("app_version", 0);
        boolean prevWith1_5 = false;
        if (prevVersion == 0) {
            // Did we previously store any settings prefs?
            String activity = ZippyApp.getContext()
                .getSharedPreferences("appFile", Context.MODE_PRIVATE)
                .getString("activity_name", null);

            // With no version recorded, a stored "activity_name" in the "appFile" prefs marks an
            // install upgraded from the older release rather than a new install.
            if (activity != null)
                prevWith1_5 = true;
        }
        // Find the code of the current version
        int versionCode = Utils.getAppVersionCode(this);
        // Check if the version has changed
        if (prevVersion < versionCode) {
            // There has been an update
            if (prevWith1_5) {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("App Install")
                    .setAction("Upgrade")
                    .setLabel("From 15")
                    .build());
            } else if (prevVersion == 0) {
                // E.g. prevVersion 0 with no "activity_name" and versionCode 14 gives "New
                // Install"; a stored prevVersion 12 falls through to the next branch with label
                // "From 12".
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("App Install")
                    .setAction("New Install")
                    .build());
            } else {
                ZippyApp.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("App Install")
                    .setAction("Upgrade")
                    .setLabel("From " + prevVersion)
                    .build());
            }

            // Storing the current code means the next launch sees prevVersion == versionCode and
            // sends no event.
            AppPrefs.getSharedPreferences().edit().putInt("app_version", versionCode).apply();
        }

        // Terms and privacy versions are written as 1 only when absent, and existing values are
        // never raised here.
        int termsVersion = AppPrefs.getSharedPreferences().getInt("terms_version", 0);
        if (termsVersion == 0) {
            AppPrefs.getSharedPreferences().edit().putInt("terms_version", 1).apply();
        }

        int privacyVersion = AppPrefs.getSharedPreferences().getInt("privacy_version", 0);
        if (privacyVersion == 0) {
            AppPrefs.getSharedPreferences().edit().putInt("privacy_version", 1).apply();
        }
    }

    private boolean checkGooglePlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode != ConnectionResult.SUCCESS) {
            Log.e("Google Play Services not available: " + GooglePlayServicesUtil.getErrorString(resultCode));
            // A dialog is shown only when the user can resolve the problem; in either case the
            // method returns false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, 1);
                if (errorDialog != null) {
                    errorDialog.show();
                }
            }
            return false;
        }

        return true;
    }

    private void checkLocationPermissions() {
        if ((ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED)
            || (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED)) {
            // Asks for both permissions when either one is missing, coarse first in the array.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, PERMISSION_LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_LOCATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Only grantResults[0], the coarse permission given the request order, is
                    // checked before the Bluedot SDK is started.
                    ZippyApp.getZippyBluedotAdapter().startSDKDefault();

                    // showing the user location on the map needs the fine location permission
                    if (EkkaMapView.mMap != null) {
                        // Fine location is checked again here because the grant check above looked
                        // only at coarse.
                        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                            EkkaMapView.mMap.setMyLocationEnabled(true);
                        }
                    }

                }

                return;
            }
        }
    }

    /**
     * Keeps a TabLayout and a NavigationView in step with a ViewPager. The views are held through
     * weak references so the listener does not keep them alive, and every callback returns quietly
     * once they have been collected.
     */
    private static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {

        private final WeakReference<TabLayout> mTabLayoutRef;

        private final WeakReference<NavigationView> mNavViewRef;

        /**
         * Holds the scroll state before the latest change, so onPageScrolled can tell a settle
         * that follows a drag from one started in code.
         */
        private int mPreviousScrollState;

        private int mScrollState;

        public TabLayoutOnPageChangeListener(TabLayout tabLayout, NavigationView navView) {
            mTabLayoutRef = new WeakReference<>(tabLayout);
            mNavViewRef = new WeakReference<>(navView);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mPreviousScrollState = mScrollState;
            mScrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            final TabLayout tabLayout = mTabLayoutRef.get();
            if (tabLayout != null) {
                // Only update the text selection while dragging, or while settling after
                // being dragged
                final boolean updateText = mScrollState == ViewPager.SCROLL_STATE_DRAGGING
                    || (mScrollState == ViewPager.SCROLL_STATE_SETTLING
                        && mPreviousScrollState == ViewPager.SCROLL_STATE_DRAGGING);
                // Updates the text selection only while dragging or settling after a drag, so a
                // page change started in code moves the indicator without flipping the selected
                // text mid-scroll.
                tabLayout.setScrollPosition(position, positionOffset, updateText);
            }
        }

        @Override
        public void onPageSelected(int position) {
            final TabLayout tabLayout = mTabLayoutRef.get();
            if (tabLayout != null) {
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                if (tab != null) {
                    tab.select();

                    final NavigationView navView = mNavViewRef.get();
                    if (navView != null) {
                        // Uses the same index for the drawer menu as for the tab, which assumes
                        // both list their entries in the pager's order.
                        final MenuItem menuItem = navView.getMenu().getItem(position);
                        if (menuItem != null) {
                            menuItem.setChecked(true);
                        }
                    }
                }
            }
        }
    }
}
