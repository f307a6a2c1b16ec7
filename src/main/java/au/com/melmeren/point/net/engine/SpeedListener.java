package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/** Gives speed conditions the speed of the last fix in metres per second, or -1 when unknown. */
public final class SpeedListener {
    private final ZoneRuleEngine engine;

    SpeedListener(ZoneRuleEngine engine) { this.engine = engine; }

    public double getSpeed() {
        TrackedLocation location = engine.lastLocation;
        return location == null ? -1 : location.getSpeed();
    }
}
