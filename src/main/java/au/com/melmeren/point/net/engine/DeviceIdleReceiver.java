/*
 * Logs each change of the device's idle (Doze) state when the platform broadcasts it, keeping a
 * reference to the PointService that registers it.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class DeviceIdleReceiver extends BroadcastReceiver {

    final PointService owner;

    public DeviceIdleReceiver(PointService aService)
    {
        owner = aService;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // PowerManager.isDeviceIdleMode exists only from API 23. On older versions the broadcast
        // is received but nothing is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            DebugLog.log("onIdleModeChange, isDeviceIdleMode=" + pm.isDeviceIdleMode(),
                    "sdk", context, true, true);
        }
    }

}
