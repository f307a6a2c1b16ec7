package au.com.melmeren.point.net.engine;

/**
 * Runs every 30 seconds while PointService tracks. If the motion detector saw motion since the last
 * run it is re-armed for the next period. If it saw none, the device is taken to be still: location
 * updates and BLE discovery pause and the detector stays armed, so the next motion makes
 * PointService resume them (onMotionDetected).
 */
final class MotionCheckTask implements Runnable {
    private final PointService owner;

    MotionCheckTask(PointService owner) { this.owner = owner; }

    @Override
    public void run() {
        if (owner.lastMotionTime != -1) {
            owner.startDetectingMotion();
        } else if (MotionDetector.getInstance(owner.appContext).isSupported()) {
            DebugLog.log("PS no motion, pausing location updates", "sdk", owner.appContext, true, true);
            owner.stopLocationTracking();
            owner.stopBleDiscovery();
            owner.startDetectingMotion();
        }
    }
}
