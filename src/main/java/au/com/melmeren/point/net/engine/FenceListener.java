package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.geo.Fence;

/** Lets fence conditions ask whether the engine's last evaluation hit their fence. */
public final class FenceListener {
    private final ZoneRuleEngine engine;

    FenceListener(ZoneRuleEngine engine) { this.engine = engine; }

    public boolean isHit(Fence fence) { return engine.hitFences.contains(fence); }
}
