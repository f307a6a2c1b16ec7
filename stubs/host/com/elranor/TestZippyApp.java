package com.elranor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.urbanairship.UrbanAirshipProvider;

import org.robolectric.Robolectric;

/**
 * Stands in for the device around ZippyApp in Robolectric, which uses it in its place: before
 * the app starts, as a phone would, the Play services app is installed and the manifest's content
 * provider is created.
 */
public class TestZippyApp extends ZippyApp {

    @Override
    public void onCreate() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(getPackageManager()).installPackage(playServices);
        Robolectric.setupContentProvider(UrbanAirshipProvider.class, "com.elranor.urbanairship.provider");
        super.onCreate();
    }
}
