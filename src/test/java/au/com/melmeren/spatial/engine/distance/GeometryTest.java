/*
 * Checks DistanceCalculator's metres between points, segments and shapes near Brisbane. A distance
 * is zero inside or across a shape and otherwise measured to its edge. It also checks that
 * SpatialIndex.findWithin returns the shapes that wholly contain a query circle.
 */
package au.com.melmeren.spatial.engine.distance;

import static org.junit.Assert.*;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.spatial.engine.index.SpatialIndex;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Distances in metres around a point of Brisbane (0.001° is 111.2 m north, 98.66 m east). */
public class GeometryTest {
    private final DistanceCalculator calculator = new DistanceCalculator();
    /**
     * A fence of radius 40 m around the reference point.
     */
    private static final Circle FENCE = new Circle(-27.47, 153.02, 40);
    /**
     * A rectangle 0.002° on each side, about 222 m north to south by 197 m east to west.
     */
    private static final Polygon SHOP = new Polygon(Arrays.asList(new Point(-27.480, 153.020), new Point(-27.480, 153.022),
            new Point(-27.482, 153.022), new Point(-27.482, 153.020)));

    private static Point p(double lat, double lon) { return new Point(lat, lon); }

    @Test
    public void haversine() {
        // One degree of latitude, 111194.9 m, matches a sphere of radius 6371 km, since
        // 6371000·π/180 ≈ 111194.9.
        assertEquals(111194.9, DistanceCalculator.haversine(p(-27, 153), p(-28, 153)), 0.1);
        // At this latitude, 0.001° of longitude shrinks by cos 27.47° ≈ 0.887 to 98.66 m.
        assertEquals(98.66, DistanceCalculator.haversine(p(-27.47, 153.020), p(-27.47, 153.021)), 0.01);
    }

    @Test
    public void pointsInAndOutOfCircleAndPolygon() {
        // 22 m north and 30 m east is about 37 m from the centre, inside the 40 m radius, so the
        // distance is 0.
        assertEquals(0, calculator.distance(p(-27.4702, 153.0203), FENCE), 0);
        // 0.001° south is 111.2 m from the centre, less the 40 m radius.
        assertEquals(71.2, calculator.distance(p(-27.471, 153.02), FENCE), 0.1);
        assertEquals(0, calculator.distance(p(-27.481, 153.021), SHOP), 0);
        // The point is 0.001° east of the east edge and is measured to that edge.
        assertEquals(98.6, calculator.distance(p(-27.481, 153.023), SHOP), 0.5);
    }

    @Test
    public void aSegmentBetweenTwoFixesOutsideCrossesTheFence() {
        // Both ends lie outside the fence, but the segment passes about 17 m from its centre, so
        // it crosses.
        assertEquals(0, calculator.distance(new LineString(p(-27.4695, 153.0190), p(-27.4702, 153.0210)), FENCE), 0);
        assertEquals(0, calculator.distance(new LineString(p(-27.481, 153.019), p(-27.481, 153.023)), SHOP), 0);
        // The segment starts north of the shop and ends east of it. Halfway, at -27.480, it is at
        // 153.0217 on the north edge, so it cuts the corner.
        assertEquals(0, calculator.distance(new LineString(p(-27.4795, 153.0212), p(-27.4805, 153.0222)), SHOP), 0);
        // The line runs parallel to the north edge and 0.001° north of it, 111.2 m away.
        assertEquals(111.2, calculator.distance(new LineString(p(-27.479, 153.019), p(-27.479, 153.023)), SHOP), 0.5);
        // The line is 55.6 m north of the centre, less the 40 m radius.
        assertEquals(15.6, calculator.distance(new LineString(p(-27.4695, 153.019), p(-27.4695, 153.021)), FENCE), 0.1);
    }

    @Test
    public void aLowAccuracyFenceHoldsOnlyAccuracyCirclesWhollyInside() {
        SpatialIndex<Geometry> index = new SpatialIndex<>(calculator);
        Circle ground = new Circle(-27.4513, 153.0335, 300);
        index.add(ground);
        index.add(SHOP);
        // 98.7 m off-centre plus a 150 m accuracy radius reaches 248.7 m, inside the 300 m ground.
        // The next circle sits at 197.3 m and reaches 347.3 m, so it is out.
        assertEquals(Collections.singletonList(ground), index.findWithin(new Circle(p(-27.4513, 153.0345), 150)));
        assertTrue(index.findWithin(new Circle(p(-27.4513, 153.0355), 150)).isEmpty());
        // The 90 m radius is less than the 98.7 m to the nearer east and west edges. Moved to 55.6
        // m from the north edge, the circle sticks out.
        assertEquals(Collections.singletonList(SHOP), index.findWithin(new Circle(p(-27.481, 153.021), 90)));
        assertTrue(index.findWithin(new Circle(p(-27.4805, 153.021), 90)).isEmpty());
    }
}
