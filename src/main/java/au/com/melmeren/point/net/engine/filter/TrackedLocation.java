/*
 * Extends Location with a timestamp, reported speed and bearing, provider, and motion values
 * derived against a previous location. updateFrom fills distance, time gap, speed, acceleration
 * and turn angle; reset restores their markers: -1, or -1000 for acceleration. Quality and label
 * are set by the filter that classifies the location.
 */
package au.com.melmeren.point.net.engine.filter;

import au.com.melmeren.model.geo.Location;
import au.com.melmeren.model.geo.Point;

/**
 * A Bluedot version of Android location class.
 * Defines custom fields for location processing engine.
 */
public class TrackedLocation extends Location {

    /**
     * Milliseconds; the filter divides gaps by 1000 for seconds.
     */
    private long timestamp;
    /**
     * Speed reported by the source, -1 when it gave none.
     */
    private double speed;

    // fields that get calculated when this location is used as "current" location
    private long timeDiff = -1;
    private double distance = -1;
    private double calculatedSpeed = -1;
    /**
     * Negative accelerations are valid, so -1000 marks not computed.
     */
    private double acceleration = -1000;
    private double turnAngle = -1;

    // info about this location
    private LocationQuality quality = LocationQuality.Unknown;
    /**
     * Reported bearing, -1 when the source gave none.
     */
    private double bearing;

    /**
     * Altitude and its accuracy are set to zero; speed and bearing to -1 as unknown.
     */
    public TrackedLocation(long time, double lat, double lon, double acc, String provider) {
        super();

        setTimestamp(time);

        // Point
        Point p = new Point(lat,lon);
        setPoint(p);
        setAltitude(0.0f);
        setAccuracy(acc);
        setAltitudeAccuracy(0.0);

        setSpeed(-1.0);
        setBearing(-1.0);
        setProvider(provider);
    }

    public TrackedLocation(android.location.Location androidLocation) {
        super();

        if (androidLocation ==  null) {
            throw new IllegalArgumentException("androidLocation cannot be null");
        }

        // Point
        setTimestamp(androidLocation.getTime());

        Point p = new Point(androidLocation.getLatitude(), androidLocation.getLongitude());
        setPoint(p);

        setAltitude((float) androidLocation.getAltitude());
        setAccuracy(androidLocation.getAccuracy());
        // Altitude accuracy copies the horizontal accuracy value.
        setAltitudeAccuracy(androidLocation.getAccuracy());

        setSpeed(androidLocation.hasSpeed() ? androidLocation.getSpeed() : -1.0);

        setBearing(androidLocation.hasBearing() ? androidLocation.getBearing() : -1.0);
        setProvider(androidLocation.getProvider());
    }

    // compute bearing from the given location to this location
    private double bearingTo(TrackedLocation trackedLocation2) {
        // Initial great-circle bearing from the given location to this one, in -180 to 180 degrees
        // with 0 north. From (0,0) to (0,1): y = sin(1°), x = 0, so 90, due east.
        double Phi1 = Math.toRadians(trackedLocation2.getPoint().getLatitude());
        double Lambda1 = Math.toRadians(trackedLocation2.getPoint().getLongitude());
        double Phi2 = Math.toRadians(this.getPoint().getLatitude());
        double Lambda2 = Math.toRadians(this.getPoint().getLongitude());
        double y = Math.sin(Lambda2 - Lambda1) * Math.cos(Phi2);
        double x = Math.cos(Phi1) * Math.sin(Phi2) - Math.sin(Phi1) * Math.cos(Phi2) * Math.cos(Lambda2 - Lambda1);
        return Math.toDegrees(Math.atan2(y, x));
    }

    // compute distance to given location in meters
    public double distanceTo(TrackedLocation trackedLocation2) {

        // Haversine distance on a sphere. Points one degree of latitude apart give c ≈ 0.017453
        // and d ≈ 111195 m.
        double lat1 = this.getPoint().getLatitude();
        double lat2 = trackedLocation2.getPoint().getLatitude();
        double lon1 = this.getPoint().getLongitude();
        double lon2 = trackedLocation2.getPoint().getLongitude();

        final int R = 6371000; // Radius of the earth in metres

        double latRad1 = Math.toRadians(lat1);
        double latRad2 = Math.toRadians(lat2);

        double latRadDelta = Math.toRadians(lat2 - lat1);
        double lonRadDelta = Math.toRadians(lon2 - lon1);

        double a = Math.sin(latRadDelta / 2) * Math.sin(latRadDelta / 2) +
                Math.cos(latRad1) * Math.cos(latRad2) *
                        Math.sin(lonRadDelta / 2) * Math.sin(lonRadDelta / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c;
        return d;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setQuality(LocationQuality quality) { this.quality = quality; }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public void setTimeDiff(long l) { this.timeDiff=l; }

    public void updateFrom(TrackedLocation trackedLocation2) {

        // Resetting first means a zero time gap leaves every value but timeDiff at its marker.
        reset();

        TrackedLocation cl = this;
        TrackedLocation pl = trackedLocation2;

        long timeDiff = cl.getTimestamp() - pl.getTimestamp();
        setTimeDiff(timeDiff);

        // Locations 2000 ms and 20 m apart give a speed of 10 m/s. If pl's calculated speed was 6,
        // acceleration is (10 - 6) / 2 = 2 m/s².
        if (timeDiff != 0) {
            double speed2 = -1.0;
            double acceleration2 = -1000.0;
            double turnAngle2 = -1.0;

            double timeSecs = timeDiff / 1000.0;

            double dist = cl.distanceTo(pl);
            speed2 = dist / timeSecs;
            if (pl.getCalculatedSpeed() != -1.0) {
                acceleration2 = (speed2 - pl.getCalculatedSpeed()) / timeSecs;
            }
            // A turn angle is taken only for moves over 0.3 m at more than 1 m/s.
            if ((dist > 0.3) && (speed2 > 1.0)) {
                turnAngle2 = cl.bearingTo(pl);
            }

            setDistance(dist);
            setCalculatedSpeed(speed2);
            setAcceleration(acceleration2);
            setTurnAngle(turnAngle2);

        }
    }

    public void setLabel(String custom_label) {
        this.label = custom_label;
    }

    public void setDistance(double distance) { this.distance = distance; }
    public void setCalculatedSpeed(double calculatedSpeed) { this.calculatedSpeed = calculatedSpeed; }
    public void setAcceleration(double acceleration) { this.acceleration = acceleration; }
    public void setTurnAngle(double turnAngle) { this.turnAngle = turnAngle; }

    public long getTimeDiff() {  return timeDiff; }
    public double getDistance() { return distance; }
    public double getCalculatedSpeed() { return calculatedSpeed; }
    public double getAcceleration() { return acceleration; }
    public double getTurnAngle() { return turnAngle; }

    public String getLabel() {  return label; }

    /**
     * Clears only the derived values; quality, label and the reported fields are kept.
     */
    public void reset() {
        timeDiff = -1;
        distance = -1;
        calculatedSpeed = -1;
        acceleration = -1000;
        turnAngle = -1;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
    private String provider;

    /**
     * Set by the filter to encode which checks failed.
     */
    private String label;

    public LocationQuality getQuality() {
        return this.quality;
    }

    public String getProvider() {
        return this.provider ;
    }
}
