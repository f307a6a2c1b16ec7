package au.com.melmeren.point.net.engine;

import static com.elranor.ApiTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.ssl.BackendSSLSocketFactory;

import com.elranor.ZippyApp;
import com.elranor.stub.EngineBackendStub;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A test's engine backend stand-in; the engine's start from the app with location granted (as
 * MainActivity does once the user grants it) and its stop after the test; a device's fixes.
 */
public class EngineRun extends ExternalResource {
    static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    static final double[] BAKERY = {-27.4698, 153.0251}, COFFEE = {-27.4810, 153.0234};
    final Application app = RuntimeEnvironment.getApplication();
    EngineBackendStub backend;
    /** The time of the device's next fix. */
    long clock = System.currentTimeMillis();
    private double[] here;

    @Override
    protected void before() throws Exception {
        backend = EngineBackendStub.start(0);
        System.setProperty(EndpointConfig.PROPERTY, backend.url());
        System.setProperty(BackendSSLSocketFactory.CERT_PROPERTY, EngineBackendStub.CERT);
    }

    @Override
    protected void after() {
        if (BlueDotPointService.isStarted) {
            // A download still being installed would meet the stores that stopping releases.
            waitFor(() -> LocationEngine.getInstance(app).executor.getActiveCount() == 0);
            ServiceManager.getInstance(app).stopPointService();
        }
        backend.stop();
    }

    void start() {
        shadowOf(app).grantPermissions(LOCATION);
        ZippyApp.getZippyBluedotAdapter().startSDKDefault();
        waitFor(() -> events("Engine Started").size() == 1);
        waitFor(() -> LocationEngine.getInstance(app).executor.getActiveCount() == 0);
    }

    /** The point this many metres north and east of a place. */
    static double[] at(double[] place, double north, double east) {
        return new double[]{place[0] + north / 111195.0, place[1] + east / (111195.0 * Math.cos(Math.toRadians(place[0])))};
    }

    /** Walks at 1.4 m/s, with a GPS fix (8 m) and a network fix (40 m) every 4 s; the device delivers those asked for. */
    void walk(double[] from, double[] to) {
        here = from;
        walk(to);
    }

    void walk(double[] to) {
        double[] start = here;
        int steps = (int) Math.max(1, Math.round(new TrackedLocation(0, start[0], start[1], 0, null)
                .distanceTo(new TrackedLocation(0, to[0], to[1], 0, null)) / 5.6));
        walk(start, to, steps);
    }

    void stay(int seconds) {
        walk(here, here, seconds / 4);
    }

    private void walk(double[] start, double[] to, int steps) {
        for (int i = 1; i <= steps; i++) {
            here = new double[]{start[0] + (to[0] - start[0]) * i / steps, start[1] + (to[1] - start[1]) * i / steps};
            clock += 4000;
            fix(LocationManager.GPS_PROVIDER, here, 8);
            fix(LocationManager.NETWORK_PROVIDER, here, 40);
        }
    }

    void fix(String provider, double[] point, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(point[0]);
        fix.setLongitude(point[1]);
        fix.setAccuracy(accuracy);
        fix.setTime(clock);
        fix.setElapsedRealtimeNanos(clock * 1000000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's (ZippyBluedotAdapter's) last log line that starts with this. */
    static String log(String start) {
        List<String> lines = ShadowLog.getLogsForTag("Zippy").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith(start)).collect(Collectors.toList());
        return lines.isEmpty() ? null : lines.get(lines.size() - 1);
    }

    /** The labels of the app's analytics events with this action. */
    static List<String> events(String action) {
        return ZippyApp.getTracker().getSentHits().stream().filter(hit -> action.equals(hit.get("&ea")))
                .map(hit -> hit.get("&el")).collect(Collectors.toList());
    }

    /** The number of the app's analytics exceptions that name this error. */
    static long errors(Class<? extends BDError> error) {
        return ZippyApp.getTracker().getSentHits().stream()
                .filter(hit -> String.valueOf(hit.get("&exd")).contains(error.getSimpleName())).count();
    }
}
