/*
 * Holds an immutable snapshot of where an event happened. A constructor sets the coordinates,
 * accuracy, speed and time once, and getters only read them back, with no range checks.
 */
package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.net.engine.filter.TrackedLocation;

/**
 * Where an event happened: degrees, accuracy in metres (-1 unknown), speed in m/s (-1 unknown) and
 * epoch milliseconds.
 */
public class LocationInfo {
    private final double latitude;
    private final double longitude;
    private final double accuracy;
    private final double speed;
    private final long time;

    public LocationInfo(double latitude, double longitude, double accuracy, double speed, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.speed = speed;
        this.time = time;
    }

    /**
     * Copies a tracked fix's point, accuracy, speed and timestamp into the field constructor. The
     * fix and its point must be non-null, since both are dereferenced at once.
     */
    public LocationInfo(TrackedLocation location) {
        this(location.getPoint().getLatitude(), location.getPoint().getLongitude(), location.getAccuracy(),
                location.getSpeed(), location.getTimestamp());
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAccuracy() { return accuracy; }
    public double getSpeed() { return speed; }
    public long getTime() { return time; }
}
