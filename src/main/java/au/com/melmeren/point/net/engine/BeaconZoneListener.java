package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.application.model.beacon.Proximity;

/**
 * Lets beacon conditions ask whether their beacon is among the engine's current sightings, at the
 * given proximity or nearer (any proximity when it is null).
 */
public final class BeaconZoneListener {
    private final ZoneRuleEngine engine;

    BeaconZoneListener(ZoneRuleEngine engine) { this.engine = engine; }

    public boolean isHit(Beacon beacon, Proximity proximity) {
        for (BeaconSighting sighting : engine.hitBeacons) {
            if (sighting.getBeacon().equals(beacon)
                    && (proximity == null || sighting.getProximity().ordinal() <= proximity.ordinal())) {
                return true;
            }
        }
        return false;
    }
}
