package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** The device has no Bluetooth LE, so beacons are not monitored. */
public class BLENotAvailableError extends BDError {
    public BLENotAvailableError() {
        super("Bluetooth LE is not available on this device", false);
    }
}
