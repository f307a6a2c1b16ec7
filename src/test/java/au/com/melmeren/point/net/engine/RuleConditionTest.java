/*
 * Checks that conditions parsed from a backend-style rule spec judge the engine's current state.
 * The helper holds installs a one-rule set in the engine, then changes one piece of state per
 * value and records isSatisfied after each change. The beacon test instead builds several rules
 * and checks which ones setRuleSet keeps.
 */
package au.com.melmeren.point.net.engine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rules.model.condition.RuleCondition;
import au.com.melmeren.rules.model.rule.Rule;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.stream.Collectors;

/** A rule's time, bearing and speed conditions, as the backend sends them, read the fix the engine evaluates. */
@RunWith(RobolectricTestRunner.class)
public class RuleConditionTest {
    /**
     * The engine comes from getInstance rather than a constructor, so each test installs its own
     * rule set before it asserts anything.
     */
    private final ZoneRuleEngine engine = ZoneRuleEngine.getInstance(RuntimeEnvironment.getApplication());
    /**
     * The bearing and speed setters change this fix between checks, and holds makes it the
     * engine's last location.
     */
    private final TrackedLocation fix = new TrackedLocation(0, -27.47, 153.02, 8, "gps");

    private List<Boolean> holds(String condition, DoubleConsumer state, double... values) throws Exception {
        // The spec uses unquoted keys, which org.json accepts. The single fence makes a
        // well-formed rule around the condition under test, and the condition string is pasted
        // straight into the conditions array.
        Set<Rule> rules = new JsonCodec().parseResponse(new JSONObject("{ruleSpec: {rules: [{name: r, fences: [{id: f, lat: 0, lon: 0, "
                + "radius: 10}], actions: [{type: zone, zoneId: z}], conditions: [" + condition + "]}]}}")).getRuleSpec().getRules();
        engine.setRuleSet(rules);
        engine.lastLocation = fix;
        // The condition is taken from the parsed rule after installation, so each check runs on
        // that rule's own condition object.
        RuleCondition installed = ZoneUtils.getConditions(rules.iterator().next()).iterator().next();
        List<Boolean> result = new ArrayList<>();
        for (double value : values) {
            // Each value first changes engine or fix state, then the same condition is asked
            // again, and results keep the order of the values.
            state.accept(value);
            result.add(installed.isSatisfied());
        }
        return result;
    }

    @Test
    public void withoutBluetoothLeEveryRuleOfABeaconAloneIsDroppedAndTheOthersStay() throws Exception {
        // %1$s puts one letter into the name, beacon id, mac and zone, so each format call makes a
        // complete beacon-only rule.
        String beacon = "{name: %1$s, beacons: [{id: %1$s, mac: '%1$s', lat: 0, lon: 0}], actions: [{type: zone, zoneId: %1$s}]}, ";
        Set<Rule> rules = new HashSet<>();
        for (Rule rule : new JsonCodec().parseResponse(new JSONObject("{ruleSpec: {rules: [" + String.format(beacon, "a") + String.format(beacon, "b")
                + "{name: f, fences: [{id: f, lat: 0, lon: 0, radius: 10}], actions: [{type: zone, zoneId: f}]}]}}")).getRuleSpec().getRules()) {
            // Each rule is rebuilt from its first rule element, keeping its name and actions.
            rules.add(new Rule(rule.getName(), ZoneUtils.getRuleElements(rule).iterator().next(), rule.getActions(), 3600));
        }
        engine.setRuleSet(rules);
        // Only the fence rule f comes back, so beacon rules a and b were both removed while the
        // fence rule stayed.
        assertEquals(asList("f"), engine.getRuleSet().stream().map(Rule::getName).collect(Collectors.toList()));
    }

    @Test
    public void timeWindowRunsPastMidnightOnItsDays() throws Exception {
        // This is midnight at the start of a Saturday in Brisbane time, and days [7] matches that
        // Saturday. h hours past it become lastEvaluationTime, so -0.5 lands half an hour before
        // midnight on Friday. 01:30 holds while 02:00 and Friday 23:30 fail, which shows the end
        // is exclusive and the part after midnight is judged by its own day.
        long saturday = LocalDateTime.of(2024, 6, 15, 0, 0).atZone(ZoneId.of("Australia/Brisbane")).toInstant().toEpochMilli();
        // Saturday at 23:30, 01:30, 02:00 and 21:59, then Friday at 23:30
        assertEquals(asList(true, true, false, false, false), holds("{type: timeWindow, start: '22:00', end: '02:00', days: [7], "
                + "timeZone: 'Australia/Brisbane'}", h -> engine.lastEvaluationTime = saturday + (long) (h * 3600000), 23.5, 1.5, 2, 21.99, -0.5));
    }

    @Test
    public void bearingWrapsThroughNorthAndSpeedHasBounds() throws Exception {
        // A min of 315 above a max of 45 makes the range wrap through north: 350 and 0 fall
        // inside, 45 is included, 90 is out, and -1 fails.
        assertEquals(asList(true, true, true, false, false), holds("{type: bearing, min: 315, max: 45}", fix::setBearing, 350, 0, 45, 90, -1));
        // 3 itself is inside, while -1 fails even though it is numerically below the max of 3.
        assertEquals(asList(true, true, false, false), holds("{type: speed, max: 3}", fix::setSpeed, 0, 3, 5, -1));
        // The min is inclusive, so 2 holds and 1.4 does not, and with no upper bound 30 also
        // holds.
        assertEquals(asList(false, true, true), holds("{type: speed, min: 2}", fix::setSpeed, 1.4, 2, 30));
    }
}
