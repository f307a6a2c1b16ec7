/*
 * Zone made of a single beacon, given by getBeacon.
 */
package au.com.melmeren.application.model.zone.types;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.ruleengine.model.zone.Zone;

public interface BeaconZone extends Zone {
    Beacon getBeacon();
}
