/*
 * Android bound service that keeps the added beacons keyed by upper-case MAC address and runs one
 * low-power BLE scan filtered to those addresses. Each scan result becomes a BeaconSighting stored
 * in inRange. The single BeaconListener is called only for a new MAC, a changed proximity or a
 * replaced beacon. While scanning, a main-thread handler runs lostCheck every LOST_AFTER_MS / 3;
 * it drops sightings older than LOST_AFTER_MS and reports them lost. stopDiscovery halts the scan
 * and the check until resumeDiscovery is called, and both listener calls pass a null location.
 */
package au.com.melmeren.point.beacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.application.model.beacon.Proximity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that scans for the added beacons (matched by MAC address) with the platform's
 * BluetoothLeScanner. A beacon is reported discovered when first seen or when its proximity changes,
 * and lost when it has not been seen for LOST_AFTER_MS. Needs the BLE scan permission of the
 * platform level; without it, or without Bluetooth, nothing is reported.
 */
public class BlueDotBLEService extends Service {
    private static final String TAG = "PointBLE";
    /**
     * lostCheck runs every third of this (10 s). A beacon is therefore reported lost at the first
     * check after 30 s without a sighting, i.e. 30 to 40 s after it was last seen.
     */
    static final long LOST_AFTER_MS = 30000L;
    /** Signal strength at one metre used when the advertisement carries none. */
    private static final int DEFAULT_TX_POWER = -59;

    public class LocalBinder extends Binder {
        public BlueDotBLEService getService() { return BlueDotBLEService.this; }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * The keys double as the scan filters, so they decide which devices the scanner reports at
     * all.
     */
    private final Map<String, Beacon> beacons = new ConcurrentHashMap<>();
    /**
     * Latest sighting per upper-case MAC. A concurrent map lets lostCheck remove entries while
     * iterating over them.
     */
    private final Map<String, BeaconSighting> inRange = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BeaconListener listener;
    /**
     * While true, addBeacon stores new beacons but does not restart the scan.
     */
    private boolean paused;
    /**
     * Cleared on stop or scan failure, so that startScan can run again.
     */
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onSighting(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "BLE scan failed: " + errorCode);
            // Clearing the flag lets a later addBeacon or resumeDiscovery start a fresh scan.
            scanning = false;
        }
    };

    private final Runnable lostCheck = new Runnable() {
        @Override
        public void run() {
            // Example: at 100000 ms the limit is 70000, so a sighting last seen at 69999 is lost
            // and one seen at 70000 is kept.
            long limit = System.currentTimeMillis() - LOST_AFTER_MS;
            ArrayList<BeaconSighting> lost = new ArrayList<>();
            for (Map.Entry<String, BeaconSighting> entry : inRange.entrySet()) {
                if (entry.getValue().getTime() < limit) {
                    inRange.remove(entry.getKey());
                    lost.add(entry.getValue());
                }
            }
            if (!lost.isEmpty() && listener != null) {
                listener.onBeaconsLost(lost, null);
            }
            // Reschedules itself until stopDiscovery or onDestroy removes the callback.
            handler.postDelayed(this, LOST_AFTER_MS / 3);
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        stopScan();
        handler.removeCallbacks(lostCheck);
        super.onDestroy();
    }

    public void setBeaconListener(BeaconListener listener) { this.listener = listener; }

    /** Watches for the beacon; a beacon with the MAC address of an earlier one replaces it. */
    public void addBeacon(Beacon beacon) {
        if (beacon.getMacAddress() == null || beacon.getMacAddress().length() == 0) {
            return;
        }
        // Only a MAC not added before restarts the scan, because the filter list is built from the
        // key set. A replacement under the same MAC keeps the running scan.
        Beacon old = beacons.put(beacon.getMacAddress().toUpperCase(Locale.US), beacon);
        if (old == null && !paused) {
            // stopScan clears scanning first; otherwise startScan would return at once while the
            // old filters stay in use.
            stopScan();
            startScan();
        }
    }

    public void stopDiscovery() {
        paused = true;
        stopScan();
        handler.removeCallbacks(lostCheck);
    }

    public void resumeDiscovery() {
        paused = false;
        startScan();
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Null when there is no Bluetooth service or adapter, or the adapter is off; startScan and
        // stopScan then do nothing with the scanner.
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    private void startScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanning || beacons.isEmpty() || scanner == null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        for (String mac : beacons.keySet()) {
            filters.add(new ScanFilter.Builder().setDeviceAddress(mac).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
        try {
            scanner.startScan(filters, settings, scanCallback);
            scanning = true;
            // Removing before posting keeps at most one lostCheck pending when the scan is
            // restarted.
            handler.removeCallbacks(lostCheck);
            handler.postDelayed(lostCheck, LOST_AFTER_MS / 3);
        } catch (SecurityException e) {
            Log.w(TAG, "No permission to scan for beacons: " + e.getMessage());
        }
    }

    private void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanning && scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException e) {
                Log.w(TAG, "No permission to stop the beacon scan: " + e.getMessage());
            }
        }
        // Cleared even when the stop call was skipped or threw, so the next startScan is not
        // blocked.
        scanning = false;
    }

    private void onSighting(ScanResult result) {
        String mac = result.getDevice().getAddress().toUpperCase(Locale.US);
        Beacon beacon = beacons.get(mac);
        if (beacon == null) {
            return;
        }
        // getTxPowerLevel gives Integer.MIN_VALUE when the advertisement has no power field, and
        // -59 is used then. Example: RSSI -79 with -59 gives 10^(20/20) = 10 m, which is Far.
        int txPower = result.getScanRecord() != null && result.getScanRecord().getTxPowerLevel() != Integer.MIN_VALUE
                ? result.getScanRecord().getTxPowerLevel() : DEFAULT_TX_POWER;
        BeaconSighting sighting = new BeaconSighting(beacon, result.getRssi(),
                Proximity.fromSignal(result.getRssi(), txPower), System.currentTimeMillis());
        // The new sighting always replaces the old one. This refreshes the time lostCheck compares
        // against, even when no event is sent.
        BeaconSighting previous = inRange.put(mac, sighting);
        // The reference comparison catches a beacon that addBeacon replaced under the same MAC,
        // which the proximity check alone would miss.
        if (listener != null && (previous == null || previous.getProximity() != sighting.getProximity()
                || previous.getBeacon() != beacon)) {
            listener.onBeaconsDiscovered(Collections.singletonList(sighting), null);
        }
    }
}
