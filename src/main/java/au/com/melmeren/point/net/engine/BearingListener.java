package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/** Gives bearing conditions the heading of the last fix in degrees, or -1 when unknown. */
public final class BearingListener {
    private final ZoneRuleEngine engine;

    BearingListener(ZoneRuleEngine engine) { this.engine = engine; }

    public double getBearing() {
        TrackedLocation location = engine.lastLocation;
        return location == null ? -1 : location.getBearing();
    }
}
