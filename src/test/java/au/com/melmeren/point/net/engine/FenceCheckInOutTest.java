/*
 * Walks a simulated device, through EngineRun, into and out of the stub's coffee shop and bakery
 * fences. It checks the analytics events, the log lines and the uploads the stub recorded. The
 * coffee shop case covers check-in blocking for an hour; the bakery case covers blocking for a day
 * and the dwell time reported at check-out.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.EngineRun.*;
import static com.elranor.ApiTest.waitFor;
import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** A user walks into and out of the backend's high-accuracy fences. */
@RunWith(RobolectricTestRunner.class)
public class FenceCheckInOutTest {
    @Rule
    public final EngineRun engine = new EngineRun();

    /**
     * Waits until exactly one upload of the type has arrived, then returns its JSON object under
     * the key.
     */
    private JSONObject upload(int type, String key) throws Exception {
        waitFor(() -> engine.backend.uploads(type).size() == 1);
        return engine.backend.uploads(type).get(0).getJSONObject(key);
    }

    @Test
    public void walkingIntoTheCoffeeShopChecksInOnceAnHour() throws Exception {
        engine.start();
        // Starts 300 m east of the shop and walks to its centre.
        engine.walk(at(COFFEE, 0, 300), COFFEE);
        assertEquals(Collections.singletonList("Riverside Coffee"), events("Check In"));
        String line = log("Checked into");
        // The check-in happens at whichever walking step first lands in the fence, so the
        // longitude's later digits are left open.
        assertTrue(line, line.matches("Checked into fence Riverside Coffee shop of Riverside Coffee at -27\\.481,153\\.023[0-8]\\d* data \\{businessId=2}"));
        JSONObject checkIn = upload(Request2.CHECK_IN, "checkIn");
        assertEquals("zone-coffee fence-coffee", checkIn.getString("zoneId") + " " + checkIn.getString("fenceId"));
        waitFor(() -> engine.backend.uploads(Request2.NOTIFICATION).size() == 2);
        assertTrue(engine.backend.uploads(Request2.NOTIFICATION).toString().contains("\"customData\":{\"businessId\":\"2\"}"));

        // Out and back in within the hour the zone stays blocked; an hour after the check-in it is not.
        engine.walk(at(COFFEE, 0, 300));
        engine.walk(COFFEE);
        assertEquals(1, events("Check In").size());
        // One hour, 3,600,000 ms, is added to the clock, so the next fixes are stamped past the
        // hour that follows the check-in.
        engine.clock += 3600000;
        engine.walk(at(COFFEE, 0, 300), COFFEE);
        assertEquals(2, events("Check In").size());
    }

    @Test
    public void leavingTheBakeryChecksOutWithTheDwellTime() throws Exception {
        engine.start();
        engine.walk(at(BAKERY, 300, 0), BAKERY);
        // 300 s of staying is 75 fix pairs at the centre.
        engine.stay(300);
        JSONObject in = upload(Request2.CHECK_IN, "checkIn");
        // A zone that checks out is blocked for the day.
        assertEquals(in.getLong("entryTime") + 86400000L, (long) ZoneRuleEngine.getInstance(engine.app).getZoneEnterTimes().get("zone-bakery"));
        assertEquals(0, events("Check Out").size());

        // The walk runs 300 m south of the centre, passing through and out of the fence.
        engine.walk(at(BAKERY, -300, 0));
        assertEquals(Collections.singletonList("Corner Bakery"), events("Check Out"));
        JSONObject out = upload(Request2.CHECK_OUT, "checkOut");
        // The check-out carries the check-in's entry event, which links the two.
        assertEquals(in.getString("entryEvent"), out.getString("entryEvent"));
        // Rounded up to whole minutes, the way the log line reports it: for example, 8 min 10 s
        // becomes 9.
        long dwell = (long) Math.ceil((out.getLong("checkoutTime") - in.getLong("entryTime")) / 60000.0);
        assertEquals(9, dwell);
        assertEquals("Checked out of fence Corner Bakery front of Corner Bakery after 9 min", log("Checked out"));
    }
}
