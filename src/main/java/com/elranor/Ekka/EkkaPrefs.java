package com.elranor.Ekka;

import android.content.Context;
import android.content.SharedPreferences;

import com.elranor.ZippyApp;

/**
 * Preferences of the Ekka section, kept in their own "Ekka" file (e.g. the "activation_dialog"
 * counter of ActivateRewardActivity).
 */
public class EkkaPrefs {

    /**
     * Uses the application context, so callers need no activity.
     */
    public static SharedPreferences getSharedPreferences() {
        return ZippyApp.getContext().getSharedPreferences("Ekka", Context.MODE_PRIVATE);
    }
}
