package au.com.melmeren.point;

import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.Map;

/**
 * Zone events for the application. isCheckOut tells whether a check-out will follow the check-in;
 * dwellTime is in whole minutes. Calls may come from any thread.
 */
public interface ApplicationNotificationListener {
    void onCheckIntoFence(Fence fence, ZoneInfo zoneInfo, LocationInfo location, Map<String, String> customData, boolean isCheckOut);

    void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zoneInfo, LocationInfo location, Proximity proximity, Map<String, String> customData, boolean isCheckOut);

    void onCheckedOutFromFence(Fence fence, ZoneInfo zoneInfo, int dwellTime, Map<String, String> customData);

    void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zoneInfo, int dwellTime, Map<String, String> customData);
}
