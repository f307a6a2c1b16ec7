/*
 * Static helpers that send debug, info, warning and error lines to android.util.Log, all under the
 * "Zippy" tag.
 */
package com.elranor;

/**
 * Static logging facade over android.util.Log with the app's tag.
 */
public final class Log {

    private static final String TAG = "Zippy";

    /**
     * Only static methods, so no instances are made.
     */
    private Log() {
    }

    public static void d(String message) {
        // String.valueOf logs a null message as "null" instead of passing null to
        // android.util.Log.
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        android.util.Log.i(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        android.util.Log.w(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }

    public static void e(Throwable throwable) {
        // getMessage may be null, hence valueOf; the stack trace goes along as the third argument.
        android.util.Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }

    /**
     * A label and a value, e.g. e("id:", 5) logs "id: 5".
     */
    public static void e(String label, Object value) {
        // A null value prints as "null" through string concatenation.
        android.util.Log.e(TAG, label + " " + value);
    }
}
