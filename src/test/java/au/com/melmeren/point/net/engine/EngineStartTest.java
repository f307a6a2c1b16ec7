package au.com.melmeren.point.net.engine;

import static com.elranor.ApiTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.net.engine.ssl.BackendSSLSocketFactory;

import com.elranor.MainActivity;
import com.elranor.ZippyApp;
import com.elranor.stub.EngineBackendStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The app starts the location engine (ZippyApp.onCreate) without location permission, as on a new install. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private EngineBackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = EngineBackendStub.start(0);
        System.setProperty(EndpointConfig.PROPERTY, backend.url());
        System.setProperty(BackendSSLSocketFactory.CERT_PROPERTY, EngineBackendStub.CERT);
    }

    @After
    public void stop() {
        if (BlueDotPointService.isStarted) {
            // A download still being installed would meet the stores that stopping releases.
            waitFor(() -> LocationEngine.getInstance(app).executor.getActiveCount() == 0);
            ServiceManager.getInstance(app).stopPointService();
        }
        backend.stop();
    }

    @Test
    public void withoutLocationPermissionTheEngineReportsItStopsAndMainActivityAsks() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors(LocationPermissionNotGrantedError.class));
        assertEquals(1, events("Engine Stopped").size());
        assertFalse(BlueDotPointService.isStarted);
        assertEquals(0, backend.uploads(Request2.START_UP).size());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedLocationStartsTheEngineWithTheBackendsZones() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        waitFor(() -> events("Engine Started").size() == 1);
        assertEquals(1, backend.uploads(Request2.START_UP).size());
        assertEquals(1, backend.uploads(Request2.RULE_DOWNLOAD).size());
        assertEquals(4, ZoneRuleEngine.getInstance(app).getRuleSet().size());
        assertEquals(4, ServiceManager.getInstance(app).getZoneInfos().size());
        assertEquals(Arrays.asList("4"), events("Zones Updated"));
    }

    @Test
    public void failedRuleDownloadIsReportedAndRetriedWhenTheNetworkReturns() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        ZippyApp.getZippyBluedotAdapter().startSDKDefault();
        waitFor(() -> events("Engine Started").size() == 1);

        int port = backend.port();
        backend.stop();
        Location sydney = new Location(LocationManager.NETWORK_PROVIDER);
        sydney.setLatitude(-33.8688);
        sydney.setLongitude(151.2093);
        sydney.setAccuracy(30);
        sydney.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(sydney);
        waitFor(() -> errors(RuleDownloadError.class) == 1);

        backend = EngineBackendStub.start(port);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> events("Zones Updated").size() == 2);
        assertEquals(-33.8688, backend.uploads(Request2.RULE_DOWNLOAD).get(0).getJSONObject("query").getDouble("lat"), 1e-6);
    }

    /** The labels of the app's analytics events with this action. */
    private static List<String> events(String action) {
        return ZippyApp.getTracker().getSentHits().stream().filter(hit -> action.equals(hit.get("&ea")))
                .map(hit -> hit.get("&el")).collect(Collectors.toList());
    }

    /** The number of the app's analytics exceptions that name this error. */
    private static long errors(Class<? extends BDError> error) {
        return ZippyApp.getTracker().getSentHits().stream()
                .filter(hit -> String.valueOf(hit.get("&exd")).contains(error.getSimpleName())).count();
    }
}
