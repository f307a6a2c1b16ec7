/*
 * Robolectric tests of beacon check-in and check-out through the BLE service. Each test turns on
 * Bluetooth LE, binds the service by hand, and starts the engine through the EngineRun rule. It
 * then pushes a scan result for the gate's device address into the callback the engine registered
 * with the shadow scanner. Results are read from the app's log lines, analytics events and the
 * backend stub's uploads. The tests cover losing the beacon, battery level pausing the scan, a
 * duplicate lost sighting, and the fallback location provider.
 */
package au.com.melmeren.point.net.engine;

import static au.com.melmeren.point.net.engine.EngineRun.*;
import static com.elranor.ApiTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.point.beacon.BlueDotBLEService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;

/** The BLE service's clock is the looper's, so that the test can let 30 s without a sighting pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "au.com.melmeren.point.beacon")
public class BeaconTest {
    /**
     * Latitude and longitude of the gate, used as the walk target and as the fallback provider's
     * point.
     */
    private static final double[] GATE = {-27.4508, 153.0329};
    @Rule
    public final EngineRun engine = new EngineRun();

    /**
     * Scale 100 makes the level read directly as a percentage. Idling the main looper lets the
     * sticky broadcast's receivers run before the caller asserts.
     */
    private void battery(int percent) {
        engine.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bluetooth LE on and the BLE service bound, then the engine's start. */
    private BluetoothAdapter start() {
        // Set before engine.start, so the start finds Bluetooth LE present and the adapter
        // enabled.
        shadowOf(engine.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) engine.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent bind = new Intent(engine.app, BlueDotBLEService.class); // the system's part: create the service, hand over its binder
        // Robolectric does not create services on bindService, so the binder of a service built
        // here is registered for the intent, and binding to it returns that binder.
        shadowOf(engine.app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(BlueDotBLEService.class).create().get().onBind(bind));
        engine.start();
        return adapter;
    }

    /** The scanner sights the gate beacon, near. */
    private void sightTheGate(BluetoothAdapter adapter) {
        // Takes the first active scan, which exists only if the engine started scanning; its
        // filter must target the gate's address.
        ShadowBluetoothLeScanner.ScanParams scan = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().get(0);
        assertEquals("AA:BB:CC:00:00:01", scan.scanFilters().get(0).getDeviceAddress());
        // A single result at RSSI -60, which the check-in log reports as Near.
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:00:00:01"), null, -60, 0));
        assertEquals("Checked into beacon Main Arena gate (Near) of Main Arena data {placeId=2}", log("Checked into beacon"));
    }

    @Test
    public void theGateBeaconChecksInWhenSightedAndOutWhenLost() {
        BluetoothAdapter adapter = start();
        // A walk from 400 m south: at 5.6 m per 4-second step, that is about 71 steps, each giving
        // a GPS fix and a network fix.
        engine.walk(at(GATE, -400, 0), GATE);
        // On the way, the fixes' accuracy circles came to lie within the show grounds' low-accuracy fence.
        assertEquals(asList("Ekka"), events("Check In"));

        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        sightTheGate(adapter);
        assertEquals(asList("Ekka", "Main Arena"), events("Check In"));

        // At 15% the scan is stopped and at 16% it is started again, so the cut-off lies between
        // the two.
        battery(15);
        assertEquals(0, shadowOf(scanner).getActiveScans().size());
        battery(16);
        assertEquals(1, shadowOf(scanner).getActiveScans().size());

        // 120 s of staying is 30 fix pairs with no beacon sighting; the 40 s of looper time then
        // passes the no-sighting limit.
        engine.stay(120);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals("Checked out of beacon Main Arena gate of Main Arena after 2 min", log("Checked out"));
        // The check-out upload happens on another thread, so the test waits for it.
        waitFor(() -> engine.backend.uploads(Request2.CHECK_OUT).size() == 1);
    }

    @Test
    public void twoLostSightingsOfTheGateBeaconCheckItOutOnce() {
        BluetoothAdapter adapter = start();
        // Starts only 20 m south, close enough that the sighting follows a short walk.
        engine.walk(at(GATE, -20, 0), GATE);
        sightTheGate(adapter);
        BeaconSighting lost = new BeaconSighting(new Beacon("beacon-arena", null, null, null), -90, Proximity.Far, engine.clock);
        // The same lost sighting is passed twice in one call, yet the expected result is a single
        // Check Out event.
        PointService.getInstance(engine.app).onBeaconsLost(asList(lost, lost), null);
        assertEquals(asList("Main Arena"), events("Check Out"));
    }

    @Test
    public void withTheFallbackProviderTheGateBeaconChecksInAndOutAtItsLastFix() {
        // Written before start, so the engine reads it at startup: one point at the gate and an
        // interval of 60,000 ms.
        engine.app.getSharedPreferences("point_location", Context.MODE_PRIVATE).edit().putBoolean("use_fallback_provider", true)
                .putString("provider_settings", "{points: [[" + GATE[0] + ", " + GATE[1] + ", 8]], intervalMs: 60000}").commit();
        BluetoothAdapter adapter = start();
        // Runs the fallback provider's first delivery, so a fix exists before the beacon is
        // sighted.
        shadowOf(Looper.getMainLooper()).idle();
        sightTheGate(adapter);
        // No further fixes arrive; only the 40 s without a sighting leads to the check-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(asList("Main Arena"), events("Check Out"));
    }
}
