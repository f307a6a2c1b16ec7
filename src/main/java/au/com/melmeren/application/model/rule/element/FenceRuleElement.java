/*
 * Rule condition and fence zone for one fence. isSatisfied looks up the listener under
 * RuleElementType.Fences and asks it whether the fence is hit, so the answer comes from state kept
 * by the listener, not by this class.
 */
package au.com.melmeren.application.model.rule.element;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.application.model.zone.types.FenceZone;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.net.engine.FenceListener;
import au.com.melmeren.rules.model.condition.RuleElement;

/** Satisfied while the engine's last evaluation hit the fence. */
public class FenceRuleElement extends RuleElement implements FenceZone {
    private final Fence fence;

    public FenceRuleElement(Fence fence) { this.fence = fence; }
    @Override
    public Fence getFence() { return fence; }
    @Override
    public ISpatialObject getSpatialObject() { return fence; }
    public void addListener(String type, FenceListener listener) { putListener(type, listener); }

    @Override
    public boolean isSatisfied() {
        FenceListener listener = (FenceListener) getListener(RuleElementType.Fences);
        // A missing listener counts as not satisfied.
        return listener != null && listener.isHit(fence);
    }
}
