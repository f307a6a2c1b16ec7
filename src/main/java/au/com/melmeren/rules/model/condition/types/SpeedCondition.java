package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.point.net.engine.SpeedListener;
import au.com.melmeren.rules.model.condition.RuleCondition;

/**
 * Satisfied while the device moves at least min and, when max is positive, at most max metres per
 * second. Unknown speeds never satisfy it.
 */
public class SpeedCondition extends RuleCondition {
    private final double min;
    private final double max;

    public SpeedCondition(double min, double max) {
        this.min = min;
        this.max = max;
    }

    public void addListener(String type, SpeedListener listener) { putListener(type, listener); }

    @Override
    public boolean isSatisfied() {
        SpeedListener listener = (SpeedListener) getListener(RuleElementType.Speed);
        double speed = listener == null ? -1 : listener.getSpeed();
        return speed >= 0 && speed >= min && (max <= 0 || speed <= max);
    }
}
