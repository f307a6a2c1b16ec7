// Stand-in for the Urban Airship SDK's PushManager: keeps the user notifications setting.
package com.urbanairship.push;

import android.content.SharedPreferences;

public class PushManager {

    private static final String KEY = "push.user_notifications_enabled";

    private final SharedPreferences mPrefs;

    public PushManager(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return mPrefs.getBoolean(KEY, false);
    }
}
