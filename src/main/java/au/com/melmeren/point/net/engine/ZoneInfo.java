/*
 * Application-facing description of one zone: its id, display text, check-out flag, enabled state,
 * and lists of fences and beacons. Equality and hash code use only zoneId, so two instances with
 * different names or fences count as the same zone in sets and maps. Only enabled is volatile, so
 * a toggle from one thread is seen by readers on another; the fence and beacon lists are plain
 * ArrayLists exposed read-only.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.geo.Fence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A zone of the current rule set as the application sees it. Zones are equal when their ids are.
 */
public class ZoneInfo {
    private final String zoneId;
    private String zoneName;
    private String description;
    private boolean checkOut;
    private volatile boolean enabled = true;
    private final ArrayList<Fence> fences = new ArrayList<>();
    private final ArrayList<BeaconInfo> beacons = new ArrayList<>();

    public ZoneInfo(String zoneId) { this.zoneId = zoneId; }
    public String getZoneId() { return zoneId; }
    public String getZoneName() { return zoneName; }
    public void setZoneName(String zoneName) { this.zoneName = zoneName; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /** Whether the zone is checked out of after a check-in. */
    public boolean isCheckOut() { return checkOut; }
    public void setCheckOut(boolean checkOut) { this.checkOut = checkOut; }
    public boolean isZoneEnabled() { return enabled; }
    public void enableZone() { enabled = true; }
    public void disableZone() { enabled = false; }
    /**
     * The view is read-only but live: later addFence calls show through it.
     */
    public List<Fence> getFences() { return Collections.unmodifiableList(fences); }
    public void addFence(Fence fence) { fences.add(fence); }
    public List<BeaconInfo> getBeacons() { return Collections.unmodifiableList(beacons); }
    public void addBeacon(BeaconInfo beacon) { beacons.add(beacon); }

    @Override
    public boolean equals(Object o) {
        // Null ids compare equal to each other, and hashCode gives 0 for them, keeping the two
        // methods consistent.
        return o instanceof ZoneInfo && (zoneId == null ? ((ZoneInfo) o).zoneId == null : zoneId.equals(((ZoneInfo) o).zoneId));
    }

    @Override
    public int hashCode() { return zoneId == null ? 0 : zoneId.hashCode(); }

    @Override
    public String toString() {
        // Disabled zones are marked, e.g. ZoneInfo{z1, Gate, disabled}; enabled ones print only id
        // and name.
        return "ZoneInfo{" + zoneId + ", " + zoneName + (enabled ? "" : ", disabled") + "}";
    }
}
