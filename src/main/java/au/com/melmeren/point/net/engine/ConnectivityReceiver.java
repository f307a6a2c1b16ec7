package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered by LocationEngine2 while the engine runs: when a network connects, LocationEngine
 * retries a failed rule download.
 */
final class ConnectivityReceiver extends BroadcastReceiver {

    ConnectivityReceiver(LocationEngine2 engine) {
        // The engine registers and unregisters this receiver; the retry belongs to LocationEngine.
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        if (network != null && network.isConnected()) {
            LocationEngine.getInstance(context).onNetworkAvailable();
        }
    }
}
