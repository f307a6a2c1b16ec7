// Stand-in for the Urban Airship SDK's Autopilot: takes off with the class named in the manifest.
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

public class Autopilot {

    public static final String AUTOPILOT_META_KEY = "com.urbanairship.autopilot";

    /**
     * Instantiates the Autopilot subclass named by the "com.urbanairship.autopilot" meta-data,
     * takes off with its options and calls onAirshipReady. Does nothing if this application
     * has already taken off.
     */
    public static synchronized void automaticTakeOff(Application application) {
        if (UAirship.isFlying(application)) {
            return;
        }
        String className;
        try {
            Bundle metaData = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            className = metaData == null ? null : metaData.getString(AUTOPILOT_META_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            className = null;
        }
        if (className == null) {
            Log.w("UAirship", "No " + AUTOPILOT_META_KEY + " meta-data, not taking off.");
            return;
        }
        Autopilot autopilot;
        try {
            autopilot = (Autopilot) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create autopilot " + className, e);
        }
        AirshipConfigOptions options = autopilot.createAirshipConfigOptions(application);
        if (options == null) {
            options = new AirshipConfigOptions.Builder().build();
        }
        autopilot.onAirshipReady(UAirship.takeOff(application, options));
    }

    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        return null;
    }

    public void onAirshipReady(UAirship airship) {
    }
}
