/*
 * Holds key names for app settings and returns the default SharedPreferences, built from the
 * application context that ZippyApp.getContext provides.
 */
package com.elranor;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPrefs {
    public static final String OPTION_APP_VERSION     = "app_version";
    public static final String OPTION_PRIVACY_VERSION = "privacy_version";
    public static final String OPTION_TERMS_VERSION   = "terms_version";
    public static final String OPTION_CARD_LINKED     = "card_linked";

    public static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ZippyApp.getContext());
    }
}
