package au.com.melmeren.point.net.engine.provider;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the platform's LocationManager: emits the configured positions in turn, one every
 * intervalMs, to the listener on the main thread. Settings: {"intervalMs": 1000,
 * "points": [[lat, lon, accuracy], ...]}; a single point gives a fixed position.
 */
public final class FallbackLocationProvider {
    private final LocationListener listener;
    private final Handler handler;
    private JSONArray points = new JSONArray();
    private long intervalMs = 1000;
    private String provider;
    private int next;
    private Location last;

    private final Runnable emit = new Runnable() {
        @Override
        public void run() {
            try {
                JSONArray point = points.getJSONArray(next++ % points.length());
                Location location = new Location(provider);
                location.setLatitude(point.getDouble(0));
                location.setLongitude(point.getDouble(1));
                location.setAccuracy((float) point.optDouble(2, 10));
                location.setTime(System.currentTimeMillis());
                last = location;
                listener.onLocationChanged(location);
            } catch (JSONException e) {
                return;
            }
            handler.postDelayed(this, intervalMs);
        }
    };

    public FallbackLocationProvider(Context context, LocationListener listener) {
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void configure(JSONObject settings) {
        if (settings != null) {
            points = settings.optJSONArray("points") != null ? settings.optJSONArray("points") : new JSONArray();
            intervalMs = Math.max(100, settings.optLong("intervalMs", 1000));
        }
    }

    /** Starts emitting as the named provider, replacing any earlier start. */
    public void start(String providerName) {
        stop();
        provider = providerName;
        if (points.length() > 0) {
            handler.post(emit);
        }
    }

    public void stop() { handler.removeCallbacks(emit); }

    /** The last position emitted, or null before the first, as the platform's passive provider gives it. */
    public Location getLastKnownLocation() { return last; }
}
