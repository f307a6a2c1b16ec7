package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the engine's zone state across restarts: the last fix (through LocationCache) and the times
 * until which zones are blocked, in SharedPreferences "point_zones" (key "zone_blocks", JSON object of
 * zone id to epoch ms). Without a context nothing is kept.
 */
final class ZonePersistence {
    private static ZonePersistence instance;
    private final Context context;
    private final SharedPreferences prefs;

    private ZonePersistence(Context context) {
        this.context = context;
        prefs = context == null ? null : context.getSharedPreferences("point_zones", Context.MODE_PRIVATE);
    }

    static synchronized ZonePersistence getInstance(Context context) {
        if (instance == null) {
            instance = new ZonePersistence(context);
        }
        return instance;
    }

    void save(Location location) {
        if (context != null) {
            LocationCache.getInstance(context).setLastLocation(new TrackedLocation(location));
        }
    }

    /** Stores the engine's current zone blocks. */
    synchronized void save() {
        if (prefs != null) {
            JSONObject blocks = new JSONObject(ZoneRuleEngine.getInstance(context).getZoneEnterTimes());
            prefs.edit().putString("zone_blocks", blocks.toString()).apply();
        }
    }

    /**
     * Drops stored blocks that ended before the given time and gives the rest back to the engine,
     * so zones entered before a restart stay blocked.
     */
    synchronized void removeBefore(long time) {
        if (prefs == null) {
            return;
        }
        try {
            JSONObject blocks = new JSONObject(prefs.getString("zone_blocks", "{}"));
            Map<String, Long> live = ZoneRuleEngine.getInstance(context).getZoneEnterTimes();
            for (Iterator<String> keys = blocks.keys(); keys.hasNext(); ) {
                String zoneId = keys.next();
                long until = blocks.getLong(zoneId);
                if (until < time) {
                    keys.remove();
                } else if (!live.containsKey(zoneId)) {
                    live.put(zoneId, until);
                }
            }
            prefs.edit().putString("zone_blocks", blocks.toString()).apply();
        } catch (JSONException e) {
            prefs.edit().remove("zone_blocks").apply();
        }
    }

    synchronized void release() { instance = null; }
}
