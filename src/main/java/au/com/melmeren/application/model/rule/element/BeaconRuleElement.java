/*
 * Rule condition for one beacon and a proximity limit, also exposed as a beacon zone whose spatial
 * object is the beacon. isSatisfied looks up the listener under RuleElementType.Beacons, whose
 * name is the listener's key. It then asks that listener whether the beacon is hit within the
 * proximity. The condition can only pass after a listener has been added under that key.
 */
package au.com.melmeren.application.model.rule.element;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.application.model.zone.types.BeaconZone;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.net.engine.BeaconZoneListener;
import au.com.melmeren.rules.model.condition.RuleElement;

/** Satisfied while the beacon is sighted at the given proximity or nearer. */
public class BeaconRuleElement extends RuleElement implements BeaconZone {
    private final Beacon beacon;
    private final Proximity proximity;

    public BeaconRuleElement(Beacon beacon, Proximity proximity) {
        this.beacon = beacon;
        this.proximity = proximity;
    }

    @Override
    public Beacon getBeacon() { return beacon; }
    public Proximity getProximity() { return proximity; }
    @Override
    public ISpatialObject getSpatialObject() { return beacon; }
    public void addListener(String type, BeaconZoneListener listener) { putListener(type, listener); }

    @Override
    public boolean isSatisfied() {
        BeaconZoneListener listener = (BeaconZoneListener) getListener(RuleElementType.Beacons);
        // With no listener the condition is simply false rather than an error.
        return listener != null && listener.isHit(beacon, proximity);
    }
}
