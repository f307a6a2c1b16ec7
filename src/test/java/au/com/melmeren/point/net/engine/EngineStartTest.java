/*
 * Tests how the location engine starts against the backend stub. The cases are: a start refused
 * for lack of permission, a start after MainActivity's permission request is granted, the user
 * config being kept in storage, and a failed rule download retried when connectivity returns. The
 * EngineRun rule supplies the stub and stops the engine after each test.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.EngineRun.LOCATION;
import static au.com.melmeren.point.net.engine.EngineRun.errors;
import static au.com.melmeren.point.net.engine.EngineRun.events;
import static com.elranor.ApiTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import au.com.melmeren.application.model.config.UserConfig;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.RuleDownloadError;

import com.elranor.MainActivity;
import com.elranor.stub.EngineBackendStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

/** The app starts the location engine (ZippyApp.onCreate) without location permission, as on a new install. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {
    @Rule
    public final EngineRun engine = new EngineRun();
    private final Application app = engine.app;

    @Test
    public void withoutLocationPermissionTheEngineReportsItStopsAndMainActivityAsks() {
        // Lets work queued on the main looper while the app was created run before the counts are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, errors(LocationPermissionNotGrantedError.class));
        assertEquals(1, events("Engine Stopped").size());
        assertFalse(BlueDotPointService.isStarted);
        // A refused start sends nothing to the backend.
        assertEquals(0, engine.backend.uploads(Request2.START_UP).size());

        // Creating MainActivity makes it request exactly the coarse and fine location permissions.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedLocationStartsTheEngineWithTheBackendsZones() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granted in the shadow before the callback, so any permission check made from the
        // callback finds them granted.
        shadowOf(app).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The engine starts asynchronously, so the test waits for its analytics event.
        waitFor(() -> events("Engine Started").size() == 1);
        assertEquals(1, engine.backend.uploads(Request2.START_UP).size());
        assertEquals(1, engine.backend.uploads(Request2.RULE_DOWNLOAD).size());
        // The stub's rules hold four zones; the rule set, zone infos and Zones Updated label all
        // show 4.
        assertEquals(4, ZoneRuleEngine.getInstance(app).getRuleSet().size());
        assertEquals(4, ServiceManager.getInstance(app).getZoneInfos().size());
        assertEquals(Arrays.asList("4"), events("Zones Updated"));
    }

    @Test
    public void theBackendsConfigOfTheFirstStartIsKeptForTheNext() {
        UserConfig config = new DefaultUserConfig();
        config.loadConfigData("{gpsThreshold: 150}");
        LocationEngine2.getInstance(app).setUserConfig(config);
        // A fresh ServiceConfig reads the data back, so the config set above was written to
        // storage, not just held in memory.
        assertEquals(config.getConfigData(), new ServiceConfig(app).getUserConfigData());
    }

    @Test
    public void failedRuleDownloadIsReportedAndRetriedWhenTheNetworkReturns() throws Exception {
        engine.start();
        // The port is kept so the restarted stub answers at the same URL that EngineRun put into
        // the endpoint property.
        int port = engine.backend.port();
        engine.backend.stop();
        // A network fix arrives while the stub is down, so the rule download it triggers fails.
        engine.fix(LocationManager.NETWORK_PROVIDER, new double[]{-33.8688, 151.2093}, 30);
        waitFor(() -> errors(RuleDownloadError.class) == 1);

        engine.backend = EngineBackendStub.start(port);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network, then sends the connectivity broadcast that prompts
        // the retry.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Two because the start's own download already produced one Zones Updated event.
        waitFor(() -> events("Zones Updated").size() == 2);
        // The restarted stub recorded only the retry, so its first upload carries the fix's
        // latitude.
        assertEquals(-33.8688, engine.backend.uploads(Request2.RULE_DOWNLOAD).get(0).getJSONObject("query").getDouble("lat"), 1e-6);
    }
}
