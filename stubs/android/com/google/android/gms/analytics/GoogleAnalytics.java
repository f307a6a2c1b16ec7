// Stand-in for Google Analytics v4's GoogleAnalytics: the shared instance that makes trackers.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private volatile boolean mDryRun;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /** One instance per application; a new application (as in each Robolectric test) gets a new one. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new GoogleAnalytics(appContext);
        }
        return sInstance;
    }

    /** Hits are logged as soon as they are sent, so the period is only logged. */
    public void setLocalDispatchPeriod(int seconds) {
        Log.d(Tracker.TAG, "Local dispatch period set to " + seconds + " s; hits are logged at once.");
    }

    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    Context getContext() {
        return mContext;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
