/*
 * Mutable carrier for one zone trigger, filled by setters and read back by getters with no checks.
 * A fence trigger is described by the location, fence and fence id, and a beacon trigger by the
 * beacon, proximity and beacon id. The class does not enforce either grouping; callers choose
 * which fields they set.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/** A zone being triggered: by a fence at a location, or by a beacon at a proximity. */
final class ZoneEvent {
    /**
     * The triggered zone, common to fence and beacon events.
     */
    private ZoneInfo zoneInfo;
    /**
     * The fix at which a fence triggered the zone.
     */
    private TrackedLocation location;
    /**
     * Name of the rule that produced the event.
     */
    private String ruleName;
    private Fence fence;
    private String fenceId;
    private String applicationId;
    private Beacon beacon;
    /**
     * How near the beacon was when it triggered the zone.
     */
    private Proximity proximity;
    private String beaconId;

    ZoneInfo getZoneInfo() { return zoneInfo; }
    void setZoneInfo(ZoneInfo zoneInfo) { this.zoneInfo = zoneInfo; }
    TrackedLocation getLocation() { return location; }
    void setLocation(TrackedLocation location) { this.location = location; }
    String getRuleName() { return ruleName; }
    void setRuleName(String ruleName) { this.ruleName = ruleName; }
    Fence getFence() { return fence; }
    void setFence(Fence fence) { this.fence = fence; }
    String getFenceId() { return fenceId; }
    void setFenceId(String fenceId) { this.fenceId = fenceId; }
    String getApplicationId() { return applicationId; }
    void setApplicationId(String applicationId) { this.applicationId = applicationId; }
    Beacon getBeacon() { return beacon; }
    void setBeacon(Beacon beacon) { this.beacon = beacon; }
    Proximity getProximity() { return proximity; }
    void setProximity(Proximity proximity) { this.proximity = proximity; }
    String getBeaconId() { return beaconId; }
    void setBeaconId(String beaconId) { this.beaconId = beaconId; }
}
