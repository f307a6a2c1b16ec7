package au.com.melmeren.rules.model.condition.types;

import au.com.melmeren.rules.model.condition.RuleCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * All (any = false) or any (any = true) of its child conditions. The list is live, so children may be
 * removed through it.
 */
public class CompoundCondition extends RuleCondition {
    private final boolean any;
    private final List<RuleCondition> conditions;

    public CompoundCondition(boolean any, List<RuleCondition> conditions) {
        this.any = any;
        this.conditions = new ArrayList<>(conditions);
    }

    public List<RuleCondition> getConditions() { return conditions; }

    @Override
    public boolean isSatisfied() {
        for (RuleCondition condition : conditions) {
            if (condition.isSatisfied() == any) {
                return any;
            }
        }
        return !any;
    }
}
