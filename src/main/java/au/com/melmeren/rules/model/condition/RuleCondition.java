package au.com.melmeren.rules.model.condition;

import au.com.melmeren.application.model.rule.RuleElementType;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of a rule's condition tree. The engine attaches listeners (keyed by RuleElementType name)
 * through which a condition reads the engine's current state.
 */
public abstract class RuleCondition {
    private final Map<String, Object> listeners = new HashMap<>();

    public abstract boolean isSatisfied();

    protected void putListener(String type, Object listener) { listeners.put(type, listener); }
    protected Object getListener(RuleElementType type) { return listeners.get(type.toString()); }
}
