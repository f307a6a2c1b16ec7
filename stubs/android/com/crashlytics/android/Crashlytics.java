// Stand-in for the Crashlytics kit: logs the user details set by the app (tag "Crashlytics").
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static boolean sStarted;

    @Override
    protected void onInit(Context context) {
        synchronized (Crashlytics.class) {
            sStarted = true;
        }
    }

    public static synchronized void setUserName(String name) {
        if (started("setUserName")) {
            // This stub only logs the name, while the Crashlytics kit keeps it to attach to later
            // crash reports.
            Log.i(TAG, "User name: " + name);
        }
    }

    public static synchronized void setUserEmail(String email) {
        if (started("setUserEmail")) {
            Log.i(TAG, "User email: " + email);
        }
    }

    public static synchronized void setUserIdentifier(String identifier) {
        if (started("setUserIdentifier")) {
            Log.i(TAG, "User identifier: " + identifier);
        }
    }

    private static boolean started(String method) {
        if (!sStarted) {
            Log.w(TAG, "Crashlytics must be started with Fabric.with before " + method + "; ignored.");
        }
        return sStarted;
    }
}
