/*
 * Tests which location providers the engine subscribes to as the device nears and leaves the
 * bakery fence, and how a device lying still pauses location. The subscriptions are read from the
 * shadow LocationManager's listener lists. Positions are due north or south of the bakery, made
 * with EngineRun.at.
 */
package au.com.melmeren.point.net.engine;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static au.com.melmeren.point.net.engine.EngineRun.*;
import static com.elranor.ApiTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;
import java.util.stream.Collectors;

/** The bakery's fence has a 40 m radius; the engine asks for GPS within 100 m of it, for both within 200 m. */
@RunWith(RobolectricTestRunner.class)
public class LocationLevelsTest {
    @Rule
    public final EngineRun engine = new EngineRun();

    /** The providers the engine listens to. */
    private List<String> listening() {
        LocationManager manager = (LocationManager) engine.app.getSystemService(Context.LOCATION_SERVICE);
        // Returns the providers that have listeners, always in the order GPS then network.
        return asList(GPS_PROVIDER, NETWORK_PROVIDER).stream().filter(p -> !shadowOf(manager).getLocationUpdateListeners(p).isEmpty())
                .collect(Collectors.toList());
    }

    @Test
    public void theLevelFollowsTheDistanceToTheZoneAndLeavingTheAreaDownloadsTheRulesAgain() throws Exception {
        engine.start();
        // The start also asks for one network fix, which may come after the rules are installed.
        PointService.getInstance(engine.app).requestNetworkSingleUpdate();
        // 300 m north of the centre is 260 m from the fence edge, beyond 200 m, so only network is
        // used.
        engine.walk(at(BAKERY, 400, 0), at(BAKERY, 300, 0));
        assertEquals(asList(NETWORK_PROVIDER), listening());
        // 240 m from the centre is 200 m from the edge, so both providers are used.
        engine.walk(at(BAKERY, 240, 0));
        assertEquals(asList(GPS_PROVIDER, NETWORK_PROVIDER), listening());
        // 100 m from the centre is 60 m from the edge, within 100 m, so only GPS is used.
        engine.walk(at(BAKERY, 100, 0));
        assertEquals(asList(GPS_PROVIDER), listening());
        // 320 m from the centre is 280 m from the edge, so the engine drops back to network only.
        engine.walk(at(BAKERY, 320, 0));
        assertEquals(asList(NETWORK_PROVIDER), listening());

        engine.clock += 1200000; // a train ride later, 4.5 km from the centre of the 5 km rules area
        // A single network fix far from the first rules area is enough to trigger a second rule
        // download centred on it.
        engine.fix(NETWORK_PROVIDER, at(BAKERY, -4500, 0), 40);
        waitFor(() -> engine.backend.uploads(Request2.RULE_DOWNLOAD).size() == 2);
        assertEquals(at(BAKERY, -4500, 0)[0], engine.backend.uploads(Request2.RULE_DOWNLOAD).get(1).getJSONObject("query").getDouble("lat"), 1e-6);
    }

    @Test
    public void aDeviceLyingStillPausesLocationUntilItMoves() {
        SensorManager sensors = (SensorManager) engine.app.getSystemService(Context.SENSOR_SERVICE);
        // Added before the start, so the engine finds an accelerometer to register with.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        engine.start();
        engine.walk(at(BAKERY, 400, 0), at(BAKERY, 380, 0));
        // The check is run by hand instead of waiting 30 s on a timer.
        Runnable motionCheck = new MotionCheckTask(PointService.getInstance(engine.app)); // what runs every 30 s
        Runnable moved = () -> {
            for (int i = 0; i < 2; i++) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setTimestamp(i).setValues(new float[]{0.5f, 3f, 11f}).build());
            }
        };
        moved.run(); // carried about, the device moves again and again
        moved.run();
        // The first check follows motion and leaves network on; the second follows no events and
        // stops all providers; new motion turns network back on without waiting for a check.
        motionCheck.run();
        assertEquals(asList(NETWORK_PROVIDER), listening());
        motionCheck.run();
        assertEquals(asList(), listening());
        moved.run();
        assertEquals(asList(NETWORK_PROVIDER), listening());
    }
}
