// Stand-in for the Urban Airship SDK's NamedUser: keeps the named user ID.
package com.urbanairship.push;

import android.content.SharedPreferences;

public class NamedUser {

    private static final String KEY = "named_user.id";

    private final SharedPreferences mPrefs;

    public NamedUser(SharedPreferences prefs) {
        mPrefs = prefs;
    }

    /** A null or blank ID clears the named user. */
    public void setId(String id) {
        String trimmed = id == null ? null : id.trim();
        if (trimmed == null || trimmed.isEmpty()) {
            mPrefs.edit().remove(KEY).apply();
        } else {
            mPrefs.edit().putString(KEY, trimmed).apply();
        }
    }

    public String getId() {
        return mPrefs.getString(KEY, null);
    }
}
