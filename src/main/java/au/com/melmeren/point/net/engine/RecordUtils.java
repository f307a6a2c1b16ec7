package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.checkout.CheckoutDetails;
import au.com.melmeren.ruleengine.model.zone.Zone;
import au.com.melmeren.rules.model.action.RuleAction;
import au.com.melmeren.rules.model.condition.RuleElement;
import au.com.melmeren.rules.model.rule.Rule;

import java.util.LinkedHashSet;
import java.util.Set;

/** ZoneUtils for check-out records. */
final class RecordUtils extends ZoneUtils {

    /** The rule's notification action, whose custom data the application gets on check-out. */
    static CheckoutDetails getCheckoutDetails(Rule rule) {
        for (RuleAction action : rule.getActions()) {
            if (action instanceof CheckoutDetails) {
                return (CheckoutDetails) action;
            }
        }
        return null;
    }

    /** Rules are identified by the zone they define, as in the engine's zone blocking map. */
    static String getRuleId(Rule rule) { return getZoneId(rule); }

    static Set<Zone> getZones(Rule rule) {
        Set<Zone> zones = new LinkedHashSet<>();
        for (RuleElement element : getRuleElements(rule)) {
            if (element instanceof Zone) {
                zones.add((Zone) element);
            }
        }
        return zones;
    }
}
