package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.point.net.engine.TimeListener;
import au.com.melmeren.rules.model.condition.RuleCondition;

/**
 * A condition on time. The time is the engine's evaluation time when a TimeListener is attached,
 * else the clock.
 */
public abstract class TimeCondition extends RuleCondition {

    public void addListener(String type, TimeListener listener) { putListener(type, listener); }

    protected long now() {
        TimeListener listener = (TimeListener) getListener(RuleElementType.Time);
        return listener != null ? listener.getTime() : System.currentTimeMillis();
    }
}
