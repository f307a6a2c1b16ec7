package au.com.melmeren.application.model.geo;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;

/**
 * A named geofence. High accuracy fences are checked against GPS fixes along the path travelled;
 * low accuracy fences against the accuracy circle of any fix.
 */
public class Fence implements ISpatialObject {
    public enum Accuracy { High, Low }

    private final String id;
    private final String name;
    private final String applicationId;
    private final Geometry geometry;
    private final Accuracy accuracy;

    public Fence(String id, String name, String applicationId, Geometry geometry, Accuracy accuracy) {
        this.id = id;
        this.name = name;
        this.applicationId = applicationId;
        this.geometry = geometry;
        this.accuracy = accuracy;
    }

    public String getID() { return id; }
    public String getName() { return name; }
    public String getApplicationId() { return applicationId; }
    @Override
    public Geometry getGeometry() { return geometry; }
    public Accuracy getAccuracy() { return accuracy; }
}
