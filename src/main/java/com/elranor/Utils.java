/*
 * Stateless static helpers for checking an email address, checking connectivity, hiding the soft
 * keyboard, reading the status-bar height and reading the app's version code. Each one handles its
 * missing-value case by returning false or 0, or by doing nothing, rather than throwing.
 */
package com.elranor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static helpers shared by the screens.
 */
public final class Utils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private Utils() {
    }

    public static boolean isEmailValid(String email) {
        // A null address gives false instead of an exception.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network this is null, which gives false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Hides the soft keyboard shown for the view; the focused view may be null.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Height of the status bar in pixels, 0 when the system defines none.
     */
    public static int getStatusBarSize(Context context) {
        // getIdentifier returns 0 when the platform has no dimension of that name, and that case
        // yields 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of the app's own package that fails gives 0.
            return 0;
        }
    }
}
