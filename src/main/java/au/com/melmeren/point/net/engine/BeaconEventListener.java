package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;

/**
 * Told by LocationEngine which beacons are near enough to watch and which location level to use.
 */
interface BeaconEventListener {
    void onBeaconDiscovered(Beacon beacon);

    void onSubscriptionChanged(SubscriptionLevel subscription);
}
