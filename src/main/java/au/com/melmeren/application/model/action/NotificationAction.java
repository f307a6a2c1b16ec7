package au.com.melmeren.application.model.action;

import au.com.melmeren.application.model.checkout.CheckoutDetails;
import au.com.melmeren.rules.model.action.RuleAction;

import java.util.Map;

/** Tells the application about a check-in (and check-out), passing the backend's custom data. */
public class NotificationAction extends RuleAction implements CheckoutDetails {
    private final Map<String, String> customData;

    public NotificationAction(Map<String, String> customData) { this.customData = customData; }
    @Override
    public Map<String, String> getCustomData() { return customData; }
}
