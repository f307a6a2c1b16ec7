/*
 * Immutable latitude and longitude pair in degrees. As a Geometry it compares by identity, so two
 * Points with equal coordinates are not equal.
 */
package au.com.melmeren.model.geo;

/** A position in WGS84 degrees. */
public class Point extends Geometry {
    private final double latitude;
    private final double longitude;

    public Point(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
