/*
 * Broadcast receiver that turns battery-status intents into calls on its PointService owner. It
 * acts only when the low state flips, so repeated broadcasts cause no repeated calls.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Pauses BLE discovery while the battery is low (LOW_PERCENT or less, not charging) and resumes it
 * when that ends.
 */
final class BatteryReceiver extends BroadcastReceiver {
    static final int LOW_PERCENT = 15;
    private final PointService owner;
    /**
     * Starts false, so a first broadcast that is not low changes nothing.
     */
    private boolean low;

    BatteryReceiver(PointService owner) { this.owner = owner; }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        boolean plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Integer maths: level 15 on scale 100 gives 15 and counts as low. Missing extras (-1) or
        // a charger being plugged in never count as low.
        boolean nowLow = !plugged && level >= 0 && scale > 0 && level * 100 / scale <= LOW_PERCENT;
        if (nowLow != low) {
            low = nowLow;
            DebugLog.log("PS battery low=" + low + " level=" + level + "/" + scale, "sdk", context, true, true);
            if (low) {
                owner.stopBleDiscovery();
            } else {
                owner.resumeBleDiscovery();
            }
        }
    }
}
