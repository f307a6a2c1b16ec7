/*
 * Mutable position holder filled by setters. Beacon returns this point as its geometry, so calling
 * setPoint changes what that beacon reports.
 */
package au.com.melmeren.model.geo;

/** A position with its altitude and accuracies, in metres. */
public class Location {
    /**
     * Null until setPoint is called; Beacon.getGeometry then returns null.
     */
    private Point point;
    private float altitude;
    private double accuracy;
    private double altitudeAccuracy;

    public Point getPoint() { return point; }
    public void setPoint(Point point) { this.point = point; }
    public void setAltitude(float altitude) { this.altitude = altitude; }
    public double getAccuracy() { return accuracy; }
    public void setAccuracy(double accuracy) { this.accuracy = accuracy; }
    public void setAltitudeAccuracy(double altitudeAccuracy) { this.altitudeAccuracy = altitudeAccuracy; }
}
