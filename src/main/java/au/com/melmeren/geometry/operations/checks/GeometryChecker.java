package au.com.melmeren.geometry.operations.checks;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.spatial.engine.distance.DistanceCalculator;

/** Simple geometric predicates. */
public class GeometryChecker {

    /** Whether the two circles touch or overlap. */
    public boolean intersects(Circle a, Circle b) {
        return DistanceCalculator.haversine(a.getCenter(), b.getCenter()) <= a.getRadius() + b.getRadius();
    }
}
