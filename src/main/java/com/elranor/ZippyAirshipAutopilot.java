/*
 * Configures the push messaging SDK when it starts up. createAirshipConfigOptions supplies the app
 * keys, sender ID and notification icon. onAirshipReady then turns on user notifications, but only
 * on the app's first run.
 */
package com.elranor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.Autopilot;
import com.urbanairship.UAirship;

public class ZippyAirshipAutopilot extends Autopilot {

    private static final String FIRST_RUN_KEY = "first_run";
    private static final String NO_BACKUP_PREFERENCES = "com.urbanairship.sample.no_backup";

    @Override
    public void onAirshipReady(UAirship airship) {

        // Uses a separate preferences file; mode 0 is MODE_PRIVATE.
        SharedPreferences noBackupPrefs = UAirship.getApplicationContext()
                .getSharedPreferences(NO_BACKUP_PREFERENCES, 0);

        System.out.print("B/Zippy Checking into airship");
        // set up user notification
        boolean firstRun = noBackupPrefs.getBoolean(FIRST_RUN_KEY, true);
        // The flag defaults to true when absent and is cleared before notifications are enabled,
        // so later launches leave the user's notification setting alone.
        if (firstRun) {
            noBackupPrefs.edit().putBoolean(FIRST_RUN_KEY, false).apply();
            airship.getPushManager().setUserNotificationsEnabled(true);
        }
    }

    @Override
    public AirshipConfigOptions createAirshipConfigOptions(@NonNull Context context) {
        // setInProduction(true) makes the SDK use the production key and secret; the development
        // pair is ignored while the flag stays true.
        AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                .setDevelopmentAppKey("YOUR_DEVELOPMENT_APP_KEY")
                .setDevelopmentAppSecret("YOUR_DEVELOPMENT_APP_SECRET")
                .setProductionAppKey("YOUR_PRODUCTION_APP_KEY")
                .setProductionAppSecret("YOUR_PRODUCTION_APP_SECRET")
                .setInProduction(true)
                .setGcmSender("YOUR_GCM_SENDER_ID") //gcm sender id will be your google project id
                .setNotificationIcon(R.drawable.ic_notification)
                .build();
        return options;
    }
}
