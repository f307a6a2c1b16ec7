/*
 * Static helpers that read a Rule. The zone comes from the first ZoneDefinition among the rule's
 * actions. The condition tree is walked by one recursive collector that sorts leaves into spatial
 * RuleElements and other conditions. Compound conditions are descended for both kinds. A time
 * group is descended only when gathering elements; otherwise it counts as a single condition.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.ZoneDefinition;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.rules.model.action.RuleAction;
import au.com.melmeren.rules.model.condition.RuleCondition;
import au.com.melmeren.rules.model.condition.RuleElement;
import au.com.melmeren.rules.model.condition.types.CompoundCondition;
import au.com.melmeren.rules.model.condition.types.TimeGroupCondition;
import au.com.melmeren.rules.model.rule.Rule;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads a rule's zone: its ZoneDefinition action, its spatial elements and its other conditions.
 */
class ZoneUtils {

    static ZoneDefinition getZoneDefinition(Rule rule) {
        for (RuleAction action : rule.getActions()) {
            if (action instanceof ZoneDefinition) {
                return (ZoneDefinition) action;
            }
        }
        // A rule without a ZoneDefinition has no zone, so getZoneId gives null and isDaily false.
        return null;
    }

    static String getZoneId(Rule rule) {
        ZoneDefinition zone = getZoneDefinition(rule);
        return zone == null ? null : zone.getZoneId();
    }

    /** Zones that check out stay checked in for up to a day. */
    static boolean isDaily(Rule rule) {
        ZoneDefinition zone = getZoneDefinition(rule);
        return zone != null && zone.getCheckOut();
    }

    static double getTimeoutSeconds(Rule rule) { return rule.getTimeoutSeconds(); }

    /** The fence and beacon elements anywhere in the rule's condition tree. */
    static Set<RuleElement> getRuleElements(Rule rule) {
        Set<RuleElement> elements = new LinkedHashSet<>();
        collect(rule.getCondition(), elements, null);
        return elements;
    }

    /** The rule's non-spatial leaf conditions (a time group counts as one). */
    static Set<RuleCondition> getConditions(Rule rule) {
        Set<RuleCondition> conditions = new LinkedHashSet<>();
        collect(rule.getCondition(), null, conditions);
        return conditions;
    }

    /**
     * Either set may be null to skip that kind of result.
     */
    private static void collect(RuleCondition condition, Set<RuleElement> elements, Set<RuleCondition> others) {
        if (condition instanceof RuleElement) {
            if (elements != null) elements.add((RuleElement) condition);
        } else if (condition instanceof CompoundCondition) {
            for (RuleCondition child : ((CompoundCondition) condition).getConditions()) {
                collect(child, elements, others);
            }
        } else if (condition instanceof TimeGroupCondition && elements != null) {
            for (RuleCondition child : ((TimeGroupCondition) condition).getConditions()) {
                collect(child, elements, null);
            }
        } else if (condition != null && others != null) {
            others.add(condition);
        }
    }

    /**
     * Needs a beacon with a position; its point's coordinates become the BeaconInfo's latitude and
     * longitude.
     */
    static BeaconInfo toBeaconInfo(Beacon beacon) {
        Point point = beacon.getPosition().getPoint();
        return new BeaconInfo(beacon.getID(), beacon.getLabel(), beacon.getMacAddress(), point.getLatitude(), point.getLongitude());
    }
}
