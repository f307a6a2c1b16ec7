package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.checkout.record.CheckoutData;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.ruleengine.model.zone.Zone;
import au.com.melmeren.rules.model.rule.Rule;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A check-in awaiting check-out: its stored data and the rules, zones and spatial objects of the
 * current rule set that it belongs to. It is in use while some rule claims it; resetInUse drops the
 * claims before a new rule set is matched.
 */
class CheckoutRecord {
    private CheckoutData data;
    private boolean inUse;
    private final Set<Zone> zones = new LinkedHashSet<>();
    private final Set<Rule> rules = new LinkedHashSet<>();
    private final Set<ISpatialObject> spatialObjects = new LinkedHashSet<>();

    CheckoutData getData() { return data; }
    void setData(CheckoutData data) { this.data = data; }
    boolean isInUse() { return inUse; }

    void resetInUse() {
        inUse = false;
        zones.clear();
        rules.clear();
        spatialObjects.clear();
    }

    Set<Zone> getZones() { return zones; }
    void addZone(Zone zone) { zones.add(zone); }
    Set<Rule> getRules() { return rules; }

    void addRule(Rule rule) {
        rules.add(rule);
        inUse = true;
    }

    Set<ISpatialObject> getSpatialObjects() { return spatialObjects; }
    void addSpatialObject(ISpatialObject spatialObject) { spatialObjects.add(spatialObject); }
}
