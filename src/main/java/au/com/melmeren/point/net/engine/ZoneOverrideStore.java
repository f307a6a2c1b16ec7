/*
 * Process-wide singleton that persists the ids of zones the application disabled. A read returns a
 * copy of the stored set as a list. Each add or remove copies the set, changes it and writes it
 * back with commit, throwing ZoneStoreException when the write fails. All reads and updates lock
 * the one instance, so one read-modify-write cannot interleave with another.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The zones the application disabled, in SharedPreferences "point_zone_overrides" (string set
 * "disabled_zones").
 */
final class ZoneOverrideStore {
    private static ZoneOverrideStore instance;
    private final SharedPreferences prefs;

    private ZoneOverrideStore(Context context) {
        prefs = context.getSharedPreferences("point_zone_overrides", Context.MODE_PRIVATE);
    }

    static synchronized ZoneOverrideStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept when there is one, so the singleton does not hold an
            // Activity; the first caller fixes the store for the process.
            instance = new ZoneOverrideStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    synchronized ArrayList<String> getDisabledZones() {
        return new ArrayList<>(prefs.getStringSet("disabled_zones", new HashSet<String>()));
    }

    void addDisabledZone(String zoneId) throws ZoneStoreException { update(zoneId, true); }
    void removeDisabledZone(String zoneId) throws ZoneStoreException { update(zoneId, false); }

    private synchronized void update(String zoneId, boolean disabled) throws ZoneStoreException {
        // Copied because the set that getStringSet returns must not be modified in place.
        Set<String> zones = new HashSet<>(prefs.getStringSet("disabled_zones", new HashSet<String>()));
        // Writing only when the set changed makes repeats no-ops: disabling an already disabled
        // zone neither writes nor throws.
        if (disabled ? zones.add(zoneId) : zones.remove(zoneId)) {
            if (!prefs.edit().putStringSet("disabled_zones", zones).commit()) {
                throw new ZoneStoreException("Could not store the disabled state of zone " + zoneId);
            }
        }
    }
}
