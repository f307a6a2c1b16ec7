package au.com.melmeren.point.net.engine;

import android.location.Location;

/** Receives every fix that PointService accepts; LocationEngine2 holds these listeners. */
interface EngineListener {
    void onLocationUpdate(Location location);
}
