/*
 * Answers intersection, containment and nearest-geometry queries by scanning every stored geometry
 * in insertion order and measuring each one against the query with the shared DistanceCalculator.
 * An optional SpatialRule filters candidates after the geometric test, and a rule set later
 * applies only to later queries. add and clear change the same list that every query reads.
 */
package au.com.melmeren.spatial.engine.index;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;
import au.com.melmeren.spatial.engine.distance.DistanceCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A plain list scan over the geometries, measured with the given DistanceCalculator. Not
 * synchronized: callers guard it.
 */
public class SpatialIndex<T extends Geometry> implements SpatialQuery<T> {
    private final DistanceCalculator calculator;
    private final ArrayList<T> geometries = new ArrayList<>();
    private SpatialRule rule;

    public SpatialIndex(DistanceCalculator calculator) { this.calculator = calculator; }
    @Override
    public void setRule(SpatialRule rule) { this.rule = rule; }
    @Override
    public void add(T geometry) { geometries.add(geometry); }
    @Override
    public void clear() { geometries.clear(); }
    @Override
    public int size() { return geometries.size(); }
    /**
     * With no rule set, every geometry passes. In each query the rule is asked only after the
     * geometric test succeeds, so it sees only candidates that already match.
     */
    private boolean accepted(T geometry) { return rule == null || rule.hasHitZone(geometry); }

    @Override
    public Collection<T> findIntersecting(Geometry query) {
        ArrayList<T> result = new ArrayList<>();
        for (T g : geometries) {
            // Only an exact 0 counts as a hit. A null query measures -1, so it matches nothing.
            if (calculator.distance(query, g) == 0 && accepted(g)) {
                result.add(g);
            }
        }
        return result;
    }

    /**
     * A geometry is returned when the query lies entirely within it: for a Circle query (a fix and its
     * accuracy) the whole circle must be inside the fence.
     */
    @Override
    public Collection<T> findWithin(Geometry query) {
        ArrayList<T> result = new ArrayList<>();
        for (T g : geometries) {
            if (contains(g, query) && accepted(g)) {
                result.add(g);
            }
        }
        return result;
    }

    private boolean contains(Geometry g, Geometry query) {
        // A Circle query's radius is the margin each vertex must keep from the fence edge. Other
        // query types use a margin of 0.
        double radius = query instanceof Circle ? ((Circle) query).getRadius() : 0;
        for (Point p : DistanceCalculator.vertices(query)) {
            if (g instanceof Circle) {
                Circle c = (Circle) g;
                // The fence is a circle, so the vertex plus the margin must fit inside its radius.
                // For example, a fix with 20 m accuracy in a 100 m fence passes only while its
                // centre is within 80 m of the fence centre.
                if (DistanceCalculator.haversine(c.getCenter(), p) + radius > c.getRadius()) {
                    return false;
                }
            } else if (g instanceof Polygon) {
                List<Point> ring = new ArrayList<>(((Polygon) g).getPoints());
                // Repeating the first point closes the ring, so the LineString includes the
                // closing edge. The vertex must be inside the polygon and, for a Circle query, at
                // least the radius away from every edge.
                ring.add(ring.get(0));
                if (calculator.distance(p, g) != 0 || (radius > 0 && calculator.distance(p, new LineString(ring)) < radius)) {
                    return false;
                }
            } else if (radius > 0 || calculator.distance(p, g) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public T findNearest(Geometry query) {
        T nearest = null;
        double best = Double.MAX_VALUE;
        for (T g : geometries) {
            double d = calculator.distance(query, g);
            // Because the distance is tested first, a nearer geometry that the rule rejects never
            // displaces a farther accepted one. The strict comparison keeps the earliest added
            // geometry on ties.
            if (d < best && accepted(g)) {
                best = d;
                nearest = g;
            }
        }
        return nearest;
    }
}
