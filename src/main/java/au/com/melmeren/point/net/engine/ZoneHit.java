package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.action.record.TriggerRecord;
import au.com.melmeren.ruleengine.model.zone.Zone;
import au.com.melmeren.rules.model.condition.RuleElement;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The rules of one zone hit by an evaluation. It is the CheckoutRecord that CheckoutManager keeps
 * when the zone checks out: its trigger record is its data, its fence and beacon elements its zones.
 */
final class ZoneHit extends CheckoutRecord {
    private boolean conditionsChecked;
    private final Set<RuleElement> ruleElements = new LinkedHashSet<>();

    void setConditionsChecked(boolean conditionsChecked) { this.conditionsChecked = conditionsChecked; }
    Set<RuleElement> getRuleElements() { return ruleElements; }

    void addRuleElement(RuleElement element) {
        ruleElements.add(element);
        if (element instanceof Zone) {
            addZone((Zone) element);
        }
    }

    void setTriggerRecord(TriggerRecord triggerRecord) { setData(triggerRecord); }
}
