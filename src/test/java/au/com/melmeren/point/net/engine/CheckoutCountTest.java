/*
 * Tests the rule engine's check-out counting by calling ZoneRuleEngine.onLocationUpdate directly,
 * without a service or device, after loading the backend stub's rules file. Fixes lie due south of
 * the bakery and are stamped one minute apart. The test shows which fixes count towards the five
 * needed outside the fence, and which ones reset the count.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.EngineRun.*;
import static org.junit.Assert.*;

import android.location.Location;
import android.location.LocationManager;

import com.elranor.stub.EngineBackendStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/** The bakery (40 m, checks out) of the backend's rules; fixes straight into the rule engine. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutCountTest {
    private final ZoneRuleEngine engine = ZoneRuleEngine.getInstance(RuntimeEnvironment.getApplication());
    /**
     * Minutes since the first fix. JUnit makes a new instance for each test, so this starts at 0
     * per test.
     */
    private long minute;

    private void fix(double south, float accuracy, String provider) {
        Location fix = new Location(provider);
        double[] point = at(BAKERY, -south, 0);
        fix.setLatitude(point[0]);
        fix.setLongitude(point[1]);
        fix.setAccuracy(accuracy);
        // Each call advances by one minute; the check-in is at minute 0 and the check-out fix is
        // at minute 17.
        fix.setTime(1700000000000L + 60000 * minute++);
        engine.onLocationUpdate(fix);
    }

    private void outside(int fixes) {
        for (int i = 0; i < fixes; i++) {
            // 250 m south with 8 m GPS accuracy: a fix that counts as outside.
            fix(250, 8, LocationManager.GPS_PROVIDER);
        }
    }

    @Test
    public void fiveAccurateFixesInARowOutsideAndFarEnoughCheckOut() throws Exception {
        // Wraps the stub's rules JSON as the ruleSpec of a response and parses it the way a
        // downloaded response would be.
        engine.setRuleSet(new JsonCodec().parseResponse(new JSONObject().put("ruleSpec", new JSONObject(
                new String(Files.readAllBytes(Paths.get(EngineBackendStub.RULES)))))).getRuleSpec().getRules());
        fix(0, 8, LocationManager.GPS_PROVIDER);
        assertEquals(Collections.singletonList("Corner Bakery"), events("Check In"));
        outside(4);
        fix(0, 8, LocationManager.GPS_PROVIDER);             // back inside: counting starts again
        outside(4);
        fix(250, 8, LocationManager.NETWORK_PROVIDER);       // neither network
        fix(250, 31, LocationManager.GPS_PROVIDER);          // nor inaccurate fixes count
        fix(140, 8, LocationManager.GPS_PROVIDER);           // the fifth, within 100 m of the fence: again
        outside(4);
        assertEquals(0, events("Check Out").size());
        // Minutes 13 to 16 gave four counted fixes; this is the fifth, at minute 17, hence 17 min
        // in the log line.
        outside(1);
        assertEquals(Collections.singletonList("Corner Bakery"), events("Check Out"));
        assertEquals("Checked out of fence Corner Bakery front of Corner Bakery after 17 min", log("Checked out"));
    }
}
