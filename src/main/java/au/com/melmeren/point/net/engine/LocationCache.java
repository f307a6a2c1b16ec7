package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The last fix and the location source settings, in SharedPreferences "point_location":
 * "last_location" (JSON {time, lat, lon, accuracy, provider}), "use_fallback_provider" (boolean),
 * "provider_settings" (JSON, see FallbackLocationProvider) and "max_accuracy" (int, metres).
 */
final class LocationCache {
    private static LocationCache instance;
    private final SharedPreferences prefs;

    private LocationCache(Context context) {
        prefs = context.getSharedPreferences("point_location", Context.MODE_PRIVATE);
    }

    static synchronized LocationCache getInstance(Context context) {
        if (instance == null) {
            instance = new LocationCache(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    boolean useFallbackProvider() { return prefs.getBoolean("use_fallback_provider", false); }

    /** The fallback provider's settings, or null. */
    JSONObject getProviderSettings() {
        try {
            String settings = prefs.getString("provider_settings", null);
            return settings == null ? null : new JSONObject(settings);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The worst accuracy the rule download asks the backend to plan for. */
    int getMaxAccuracy() { return prefs.getInt("max_accuracy", 256); }

    /**
     * The stored fix; before any fix, a network-provider placeholder at 0,0 with time 0, so any real
     * fix is newer.
     */
    TrackedLocation getLastLocation() {
        String stored = prefs.getString("last_location", null);
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                return new TrackedLocation(json.getLong("time"), json.getDouble("lat"), json.getDouble("lon"),
                        json.getDouble("accuracy"), json.getString("provider"));
            } catch (JSONException e) {
                // fall through to the placeholder
            }
        }
        return new TrackedLocation(0, 0, 0, getMaxAccuracy(), LocationManager.NETWORK_PROVIDER);
    }

    void setLastLocation(TrackedLocation location) {
        try {
            JSONObject json = new JSONObject().put("time", location.getTimestamp())
                    .put("lat", location.getPoint().getLatitude()).put("lon", location.getPoint().getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("provider", location.getProvider() == null ? LocationManager.NETWORK_PROVIDER : location.getProvider());
            prefs.edit().putString("last_location", json.toString()).apply();
        } catch (JSONException e) {
            DebugLog.log("LocationCache: cannot store " + e, "sdk", null, true, false);
        }
    }
}
