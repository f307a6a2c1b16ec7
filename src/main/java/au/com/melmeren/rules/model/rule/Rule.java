package au.com.melmeren.rules.model.rule;

import au.com.melmeren.rules.model.action.RuleAction;
import au.com.melmeren.rules.model.condition.RuleCondition;

import java.util.List;

/**
 * A named condition tree with the actions to run when it holds. After triggering, the rule's zone
 * is blocked for timeoutSeconds (a day for zones that check out).
 */
public class Rule {
    private final String name;
    private final RuleCondition condition;
    private final List<RuleAction> actions;
    private final double timeoutSeconds;

    public Rule(String name, RuleCondition condition, List<RuleAction> actions, double timeoutSeconds) {
        this.name = name;
        this.condition = condition;
        this.actions = actions;
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getName() { return name; }
    public RuleCondition getCondition() { return condition; }
    public List<RuleAction> getActions() { return actions; }
    public double getTimeoutSeconds() { return timeoutSeconds; }
}
