package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.point.net.engine.BearingListener;
import au.com.melmeren.rules.model.condition.RuleCondition;

/**
 * Satisfied while the device heads between min and max degrees (clockwise from north; min above max
 * wraps through north). Unknown bearings never satisfy it.
 */
public class BearingCondition extends RuleCondition {
    private final double min;
    private final double max;

    public BearingCondition(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void addListener(String type, BearingListener listener) { putListener(type, listener); }

    @Override
    public boolean isSatisfied() {
        BearingListener listener = (BearingListener) getListener(RuleElementType.Bearing);
        double bearing = listener == null ? -1 : listener.getBearing();
        if (bearing < 0) {
            return false;
        }
        return min <= max ? bearing >= min && bearing <= max : bearing >= min || bearing <= max;
    }
}
