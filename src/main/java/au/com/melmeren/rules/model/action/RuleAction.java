package au.com.melmeren.rules.model.action;

/** Something a rule does when it triggers. */
public abstract class RuleAction {
}
