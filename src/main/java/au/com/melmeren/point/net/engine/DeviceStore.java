package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation's id (SharedPreferences "point_device", key "install_ref") and the time of the
 * last fix seen in this process.
 */
final class DeviceStore {
    /** A gap between fixes longer than this makes the next fix stale. */
    static final long STALE_AFTER_MS = 5 * 60 * 1000L;
    private static DeviceStore instance;
    private final SharedPreferences prefs;
    private long lastFixTime = -1;

    private DeviceStore(Context context) {
        prefs = context.getSharedPreferences("point_device", Context.MODE_PRIVATE);
    }

    static synchronized DeviceStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    synchronized String getInstallRef() {
        String ref = prefs.getString("install_ref", null);
        if (ref == null) {
            ref = UUID.randomUUID().toString();
            prefs.edit().putString("install_ref", ref).apply();
        }
        return ref;
    }

    /**
     * Whether what was worked out from earlier fixes is stale for a fix at this time: true for the
     * first fix, after a gap over STALE_AFTER_MS, or when time went back. Records the time.
     */
    synchronized boolean isStale(long fixTime) {
        boolean stale = lastFixTime < 0 || fixTime - lastFixTime > STALE_AFTER_MS || fixTime < lastFixTime;
        lastFixTime = fixTime;
        return stale;
    }
}
