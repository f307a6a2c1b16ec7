package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.point.net.engine.TimeListener;
import au.com.melmeren.rules.model.condition.RuleCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of alternative time conditions: satisfied when any of them is, or when it has none. Its time
 * listener is shared with its time children.
 */
public class TimeGroupCondition extends TimeCondition {
    private final List<RuleCondition> conditions;

    public TimeGroupCondition(List<RuleCondition> conditions) {
        this.conditions = new ArrayList<>(conditions);
    }

    public List<RuleCondition> getConditions() { return conditions; }

    @Override
    public void addListener(String type, TimeListener listener) {
        super.addListener(type, listener);
        for (RuleCondition condition : conditions) {
            if (condition instanceof TimeCondition) {
                ((TimeCondition) condition).addListener(type, listener);
            }
        }
    }

    @Override
    public boolean isSatisfied() {
        for (RuleCondition condition : conditions) {
            if (condition.isSatisfied()) {
                return true;
            }
        }
        return conditions.isEmpty();
    }
}
