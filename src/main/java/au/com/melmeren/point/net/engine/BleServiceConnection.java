/*
 * Android calls these methods when the binding to the BLE service is made or lost. On connect the
 * binder is cast to the service's LocalBinder, so the bound service must run in this process.
 * PointService is then registered as the beacon listener and the service is published in
 * owner.bleService.
 */
package au.com.melmeren.point.net.engine;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.point.beacon.BlueDotBLEService;

/**
 * Connects PointService to the BLE service: reports sightings to it and hands over the beacons that
 * waited for the binding.
 */
final class BleServiceConnection implements ServiceConnection {
    private final PointService owner;

    BleServiceConnection(PointService owner) { this.owner = owner; }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        BlueDotBLEService service = ((BlueDotBLEService.LocalBinder) binder).getService();
        service.setBeaconListener(owner);
        owner.bleService = service;
        // Beacons queued before the binding existed are handed over once, and the queue is then
        // nulled so that a later reconnect does not add them again.
        if (owner.pendingBeacons != null) {
            for (Beacon beacon : owner.pendingBeacons) {
                service.addBeacon(beacon);
            }
            owner.pendingBeacons = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the field makes the owner see no service until the next connect; the listener
        // set on connect is not removed here.
        owner.bleService = null;
    }
}
