// Stand-in for the Urban Airship SDK's UAirship: the shared instance made at takeoff.
package com.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;

public class UAirship {

    private static Context sContext;
    private static UAirship sShared;

    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;
    private final NamedUser mNamedUser;

    private UAirship(Context context, AirshipConfigOptions options) {
        mOptions = options;
        SharedPreferences prefs = context.getSharedPreferences("com.urbanairship.stub", Context.MODE_PRIVATE);
        mPushManager = new PushManager(prefs);
        mNamedUser = new NamedUser(prefs);
    }

    /** Called by Autopilot once per application (a new one, as in each Robolectric test, takes off again). */
    static synchronized UAirship takeOff(Context context, AirshipConfigOptions options) {
        // Each call replaces the shared instance, while the real SDK logs an error and ignores any
        // takeOff after the first.
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sShared = new UAirship(sContext, options);
        return sShared;
    }

    static synchronized boolean isFlying(Context context) {
        // Takes a context, unlike the SDK's no-argument isFlying: false when another application
        // took off.
        return sShared != null && sContext == context.getApplicationContext();
    }

    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("Take off must be called before shared()");
        }
        return sShared;
    }

    public static synchronized Context getApplicationContext() {
        if (sContext == null) {
            throw new IllegalStateException("Take off must be called first.");
        }
        return sContext;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return mOptions;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public NamedUser getNamedUser() {
        return mNamedUser;
    }
}
