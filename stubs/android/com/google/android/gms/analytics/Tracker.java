// Stand-in for Google Analytics v4's Tracker: logs each hit (tag "GAv4") and keeps the last ones.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    static final String TAG = "GAv4";
    private static final int MAX_KEPT_HITS = 20;

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private volatile boolean mReportExceptions;
    private boolean mHandlerInstalled;
    private Application.ActivityLifecycleCallbacks mActivityCallbacks;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
    }

    /** Sets a parameter sent with every later hit; a null value removes it. */
    public synchronized void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }

    /** In dry run the hit is logged and kept but marked as not sent. */
    public void send(Map<String, String> params) {
        // Nothing is dispatched here. The Google Analytics Tracker queues hits to send, while this
        // stub only logs each hit and keeps the latest 20 in memory.
        Map<String, String> hit;
        synchronized (this) {
            hit = new LinkedHashMap<>(mParams);
            hit.putAll(params);
            mHits.add(hit);
            if (mHits.size() > MAX_KEPT_HITS) {
                mHits.remove(0);
            }
        }
        if (mAnalytics.isDryRun()) {
            Log.i(TAG, "Dry run, hit not sent: " + hit);
        } else {
            Log.i(TAG, "Hit dispatched: " + hit);
        }
    }

    /** The last hits given to send, oldest first, at most 20. */
    public synchronized List<Map<String, String>> getSentHits() {
        // getSentHits is not part of the Google Analytics Tracker. It lets tests read back the
        // hits this stub kept.
        return new ArrayList<>(mHits);
    }

    /** When enabled, an uncaught exception is sent as a fatal exception hit before the old handler runs. */
    public synchronized void enableExceptionReporting(boolean enable) {
        mReportExceptions = enable;
        if (enable && !mHandlerInstalled) {
            mHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    if (mReportExceptions) {
                        send(new HitBuilders.ExceptionBuilder()
                                .setDescription(e + " (thread " + thread.getName() + ")")
                                .setFatal(true)
                                .build());
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    /** When enabled, each activity start is sent as a screen view named after the activity class. */
    public synchronized void enableAutoActivityTracking(boolean enable) {
        Context context = mAnalytics.getContext();
        if (!(context instanceof Application) || enable == (mActivityCallbacks != null)) {
            return;
        }
        Application application = (Application) context;
        if (enable) {
            mActivityCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStarted(Activity activity) {
                    Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
                    hit.put("&cd", activity.getClass().getName());
                    send(hit);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            };
            application.registerActivityLifecycleCallbacks(mActivityCallbacks);
        } else {
            application.unregisterActivityLifecycleCallbacks(mActivityCallbacks);
            mActivityCallbacks = null;
        }
    }
}
