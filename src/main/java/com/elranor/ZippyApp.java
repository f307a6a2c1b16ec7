/*
 * Sets up the API client, Facebook, Google Analytics, Crashlytics, Sentry and the
 * ZippyBluedotAdapter when the process starts, and exposes them through static fields. Three
 * SharedPreferences files are watched, and their changes are turned into EventBus events for any
 * subscriber. updateUserDetails drives a sync: it posts EventSyncStart, pings the server, saves
 * the returned user, updates loyalty cards on a background task, fetches businesses for the user's
 * points and posts EventSyncEnd. refreshWithTimeCheck and resetRefreshTimer share
 * mLastRefreshTime, which limits timed syncs to one per ten minutes. API failures go to Sentry
 * through sendAPIError and to Google Analytics as non-fatal exceptions.
 */
package com.elranor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.getsentry.raven.android.Raven;
import com.getsentry.raven.event.Event;
import com.getsentry.raven.event.EventBuilder;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.urbanairship.UAirship;
import com.elranor.model.LoyaltyCard;
import com.elranor.zippyapi.Business;
import com.elranor.zippyapi.CardBody;
import com.elranor.zippyapi.PingResponse;
import com.elranor.zippyapi.RetrofitUtils;
import com.elranor.zippyapi.User;
import com.elranor.zippyapi.ZippyApi;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ZippyApp extends Application {
    // Application context, used to interact with the API
    private static Context mContext;

    // Responsible for sending app/screen views to google analtyics
    private static Tracker mTracker;

    // ZippyBluedotAdapter get and set
    private static ZippyBluedotAdapter zippyBluedotAdapter;

    /**
     * 0 means no sync has started in this process; otherwise it holds System.currentTimeMillis()
     * from the last updateUserDetails call.
     */
    private static long mLastRefreshTime = 0;

    /**
     * The events carry no data, so a single shared instance of each is posted every time.
     */
    private static final EventSyncStart mEventSyncStart = new EventSyncStart();
    private static final EventSyncEnd mEventSyncEnd = new EventSyncEnd();
    private static final EventQRCodeChange mEventQRCodeChange = new EventQRCodeChange();
    private static final EventPointsChange mEventPointsChange = new EventPointsChange();
    private static final EventBusinessChange mEventBusinessChange = new EventBusinessChange();
    private static final EventCardsChange mEventCardsChange = new EventCardsChange();


    /**
     * Kept in fields because SharedPreferences holds change listeners only weakly; a listener
     * passed inline could be garbage collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mUserPrefsListerner = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            // Only these two keys of the User file produce events, and changes to any other key
            // are ignored. Calling equals on the literal also copes with a null key.
            if ("user.qrcodes".equals(s)) {
                // Qr Data has changed
                EventBus.getDefault().post(mEventQRCodeChange);
            } else if ("user.points".equals(s)) {
                EventBus.getDefault().post(mEventPointsChange);
            }

        }
    };
    /**
     * Fires for every changed key in LoyaltyCards, so one write that changes several keys posts
     * EventCardsChange several times.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mCardsPrefsListerner = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            EventBus.getDefault().post(mEventCardsChange);
        }
    };

    /**
     * Same for the Business file: each changed key posts EventBusinessChange.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mBusinessPrefsListerner = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            EventBus.getDefault().post(mEventBusinessChange);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Setup application context
        mContext = getApplicationContext();

        // Setup the API helper class
        ZippyApi.initialize(this);

        // Initialize the facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Setup Google Analytics
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Queues hits locally and dispatches them every 1800 seconds (30 minutes). Dry run stops
        // hits from being sent when ENABLE_GOOGLE_ANALYTICS is false.
        analytics.setLocalDispatchPeriod(1800);
        analytics.setDryRun(!ZippyBuildConfig.ENABLE_GOOGLE_ANALYTICS);
        mTracker = analytics.newTracker(ZippyBuildConfig.GOOGLE_ANALYTICS_TRACKING_ID);
        mTracker.enableExceptionReporting(false);
        mTracker.enableAutoActivityTracking(true);

        // Crashlytics and Sentry start before the identifier update below. That update sets
        // Crashlytics user fields and relies on mContext and mTracker, which are assigned above.
        Fabric.with(this, new Crashlytics());
        Raven.init(getApplicationContext());

        // Update anlytics identifier
        updateAnalyticsUserIndentifer();

        //Create ZippyBluedotAdapter
        zippyBluedotAdapter = ZippyBluedotAdapter.getInstance(this);

        // Start SDK with default options
        zippyBluedotAdapter.startSDKDefault();

        // Register the shared preference listener
        getSharedPreferences("Business", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mBusinessPrefsListerner);
        getSharedPreferences("LoyaltyCards", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mCardsPrefsListerner);
        getSharedPreferences("User", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mUserPrefsListerner);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Makes classes in the secondary dex files loadable; it runs here, before onCreate,
        // because later code may need those classes.
        MultiDex.install(this);
    }

    /**
     * Same value as getAppContext; null until onCreate assigns it.
     */
    public static Context getContext() {
        return mContext;
    }

    /**
     * Null until onCreate has created and started the adapter.
     */
    public static ZippyBluedotAdapter getZippyBluedotAdapter() {
        return zippyBluedotAdapter;
    }

    @Override
    public void onTerminate() {
        getSharedPreferences("Business", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mBusinessPrefsListerner);
        getSharedPreferences("LoyaltyCards", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mCardsPrefsListerner);
        getSharedPreferences("User", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(mUserPrefsListerner);
        super.onTerminate();
    }

    /**
     * Null until onCreate has created the tracker.
     */
    synchronized public static Tracker getTracker() {
        return mTracker;
    }

    public static class EventSyncStart {
    }

    public static class EventSyncEnd {
    }

    public static class EventQRCodeChange {
    }

    public static class EventPointsChange {
    }

    public static class EventBusinessChange {
    }

    public static class EventCardsChange {
    }

    public static class EventUnauthorized {
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Starts a sync when none has run yet or when more than 600000 ms (10 minutes) have passed.
     * Example: with the last sync at 1000000, a call at 1500000 (500000 elapsed) does nothing. A
     * call at 1700000 (700000 elapsed) sends a Points/Refresh/OnTimer event and calls
     * updateUserDetails.
     */
    public static void refreshWithTimeCheck() {
        // Refresh once every 10 minutes
        if (mLastRefreshTime == 0 || (System.currentTimeMillis() - mLastRefreshTime) > 600000) {

            // Send refresh event
            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("Points")
                    .setAction("Refresh")
                    .setLabel("OnTimer")
                    .build());

            ZippyApp.updateUserDetails();
        }
    }

    /**
     * Called at the start of updateUserDetails, so the interval counts from when a request was
     * sent, whether or not it succeeded.
     */
    public static void resetRefreshTimer() {
        mLastRefreshTime = System.currentTimeMillis();
    }

    public static void updateLoyaltyCards(User user) {
        // Copies the list into an array and wraps it as the single AsyncTask parameter, which
        // doInBackground reads back as params[0].
        CardBody[] cards = user.cards.toArray(new CardBody[user.cards.size()]);
        new UpdateCardsFromServerTask().execute(new CardBody[][]{cards});
    }

    /**
     * Grab the latest user details from the server and save to local storage.
     */
    public static void updateUserDetails() {

        // Every path below posts exactly one EventSyncEnd after this EventSyncStart: no points,
        // business success, and both failures.
        ZippyApp.resetRefreshTimer();
        EventBus.getDefault().post(mEventSyncStart);
        ZippyApi.getInstance().getApiService().userPing(new Callback<PingResponse>() {
            @Override
            public void success(final PingResponse pingResponse, Response response) {
                Log.i(pingResponse.toString());
                // The user is saved and its cards are handed to the background task before
                // businesses are fetched, so the card update may still be running when
                // EventSyncEnd is posted.
                if (pingResponse.user != null) {
                    pingResponse.user.save(ZippyApp.getAppContext());
                    ZippyApp.updateLoyaltyCards(pingResponse.user);
                }
                if (pingResponse.user != null && pingResponse.user.points != null && pingResponse.user.points.size() > 0) {
                    // Collects one ID per points entry, in order; repeated business IDs are kept.
                    final ArrayList<Integer> businessIDs = new ArrayList<Integer>();
                    for (int i = 0; i < pingResponse.user.points.size(); i++) {
                        businessIDs.add(pingResponse.user.points.get(i).getBusinessID());
                    }
                    ZippyApi.getInstance().getBusinesses(businessIDs, new Callback<List<Business>>() {
                        @Override
                        public void success(final List<Business> businesses, Response response2) {
                            Log.i(businesses.toString());
                            Business.save(ZippyApp.getAppContext(), businesses);
                            EventBus.getDefault().post(mEventSyncEnd);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            sendAPIError(error, null);
                            Log.e(error);
                            // After logging to Sentry and the log, this reports a non-fatal
                            // Analytics exception and then ends the sync.
                            getTracker().send(new HitBuilders.ExceptionBuilder()
                                    .setDescription(RetrofitUtils.getErrorDescription("Refresh error getting business details.", error))
                                    .setFatal(false)
                                    .build());
                            EventBus.getDefault().post(mEventSyncEnd);
                        }
                    });
                } else {
                    // With no user or no points there is nothing to fetch, so the sync ends here.
                    EventBus.getDefault().post(mEventSyncEnd);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                sendAPIError(error, null);
                Log.e(error);
                getTracker().send(new HitBuilders.ExceptionBuilder()
                        .setDescription(RetrofitUtils.getErrorDescription("Refresh error getting user details.", error))
                        .setFatal(false)
                        .build());
                EventBus.getDefault().post(mEventSyncEnd);
            }
        });
    }


    /**
     * Get the Business Details.
     */
    public static void updateBusinessDetails(User userParam) {
        final User user = userParam;
        // Does the same business fetch as updateUserDetails but posts no sync events. A null user
        // or empty points does nothing.
        if (user != null && user.points != null && user.points.size() > 0) {
            final ArrayList<Integer> businessIDs = new ArrayList<Integer>();
            for (int i = 0; i < user.points.size(); i++) {
                businessIDs.add(user.points.get(i).getBusinessID());
            }
            ZippyApi.getInstance().getBusinesses(businessIDs, new Callback<List<Business>>() {
                @Override
                public void success(final List<Business> businesses, Response response2) {
                    Log.i(businesses.toString());
                    Business.save(ZippyApp.getAppContext(), businesses);

                }

                @Override
                public void failure(RetrofitError error) {
                    sendAPIError(error, null);
                    Log.e(error);
                    getTracker().send(new HitBuilders.ExceptionBuilder()
                            .setDescription(RetrofitUtils.getErrorDescription("Error getting business details.", error))
                            .setFatal(false)
                            .build());
                }
            });
        }
    }

    /**
     * Update the analytics user details
     */
    public static void updateAnalyticsUserIndentifer() {

        // IDs of 0 or less leave everything unchanged. For ID 42 the identifier is uid-42, which
        // becomes the Crashlytics identifier, the tracker's &uid field and custom dimension 1 of a
        // screen view hit.
        int uid = User.readID(mContext);
        if (uid > 0) {
            String googleAnalyticsUserID = "uid-" + String.valueOf(uid);

            Crashlytics.setUserName(User.readUsername(mContext));
            Crashlytics.setUserEmail(User.readEmail(mContext));
            Crashlytics.setUserIdentifier(googleAnalyticsUserID);

            // User will be valid if has retrieved the ID
            mTracker.set("&uid", googleAnalyticsUserID);

            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCustomDimension(1, googleAnalyticsUserID)
                    .build());
        }
    }

    public static void updateUrbanAirshipIdentifier() {
        int uid = User.readID(mContext);
        if (uid > 0) {
            // Uses the bare number as the named user, for example 42, without the uid- prefix used
            // for analytics.
            UAirship.shared().getNamedUser().setId(String.valueOf(uid));
        }
    }

    /**
     * Only forwards to Sentry; either argument may be null.
     */
    public static void sendAPIError(@Nullable RetrofitError error, @Nullable String message) {
        sendSentryError(error, message);
    }

    /**
     * Send API error to Sentry
     *
     * @param error   the failed request, used when no message is given
     * @param message the message to send, takes precedence over the error
     */
    private static void sendSentryError(@Nullable RetrofitError error, @Nullable String message) {
        // Level starts at ERROR and becomes FATAL only for an HTTP 500 response. A non-null
        // message skips the error entirely, so the level then stays ERROR. Examples: a 404 with
        // body x gives "RetrofitError, 404, x"; a cause with no response gives "RetrofitError, "
        // followed by the cause and a trailing ", ". When both arguments are null the message is
        // empty.
        Event.Level level = Event.Level.ERROR;
        StringBuilder stringBuilder = new StringBuilder();
        if (message != null) {
            stringBuilder.append(message);
        } else if (error != null) {
            stringBuilder.append("RetrofitError, ");
            if (error.getCause() != null) {
                stringBuilder.append(error.getCause());
                stringBuilder.append(", ");
            }
            if (error.getResponse() != null) {
                if (error.getResponse().getStatus() == 500) {
                    level = Event.Level.FATAL;
                }
                stringBuilder.append(error.getResponse().getStatus());
                stringBuilder.append(", ");
                // If the body can't be read it is logged and left out; the status already appended
                // is kept.
                try {
                    stringBuilder.append(RetrofitUtils.getBodyString(error.getResponse()));
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        }

        // Build and environment are fixed strings, added both as extras and as tags.
        EventBuilder eventBuilder = new EventBuilder()
                .withMessage(stringBuilder.toString())
                .withLevel(level)
                .withExtra("build", "PROD")
                .withTag("build", "PROD")
                .withExtra("envionment", "android")
                .withTag("envionment", "android");

        Raven.capture(eventBuilder.build());
    }

    /**
     * Async task to update the loyalty cards from the server data (so that it's off the UI thread)
     */
    private static class UpdateCardsFromServerTask extends AsyncTask<CardBody[], Void, Boolean> {
        @Override
        protected Boolean doInBackground(CardBody[]... params) {
            // Runs off the UI thread. The result is always true and onPostExecute ignores it, so
            // callers get no signal when the update completes.
            CardBody[] cards = params[0];
            LoyaltyCard.updateFromServer(ZippyApp.getAppContext(), cards);
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

        }

        @Override
        protected void onCancelled() {
        }
    }
}
