/*
 * Adapts DistanceCalculator to GeoShape arguments by casting each one to Geometry, so intersection
 * means a measured distance of exactly zero metres.
 */
package au.com.melmeren.spatial.geometry.calculator;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.spatial.engine.distance.DistanceCalculator;
import au.com.melmeren.spatial.geometry.shape.GeoShape;

/** GeometryCalculator over the model.geo geometries, backed by DistanceCalculator. */
public class GeometryCalculatorImpl implements GeometryCalculator<GeoShape> {
    private final DistanceCalculator calculator = new DistanceCalculator();

    @Override
    public boolean intersects(GeoShape a, GeoShape b) { return getDistance(a, b) == 0; }

    @Override
    public double getDistance(GeoShape a, GeoShape b) {
        // A null argument passes the cast and measures -1, so it never intersects.
        return calculator.distance((Geometry) a, (Geometry) b);
    }
}
