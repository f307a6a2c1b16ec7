package au.com.melmeren.spatial.engine.distance;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.model.geo.Polygon;

import java.util.Collections;
import java.util.List;

/**
 * Measures the shortest distance in metres between two geometries. Two points are measured with the
 * haversine formula; anything with segments is measured in a local flat projection (equirectangular,
 * centred on the first shape), which is accurate to well under one percent over a few kilometres.
 */
public class DistanceCalculator {
    public static final double EARTH_RADIUS = 6371000.0;

    /**
     * @return 0 when the geometries touch or overlap, the gap between them otherwise, or -1 when
     * either is null (no geometry to measure to).
     */
    public double distance(Geometry a, Geometry b) {
        if (a == null || b == null) {
            return -1;
        }
        // A circle is its centre widened by the radius.
        if (a instanceof Circle) {
            Circle c = (Circle) a;
            return Math.max(0, distance(c.getCenter(), b) - c.getRadius());
        }
        if (b instanceof Circle) {
            Circle c = (Circle) b;
            return Math.max(0, distance(a, c.getCenter()) - c.getRadius());
        }
        List<Point> pa = vertices(a);
        List<Point> pb = vertices(b);
        if (pa.size() == 1 && pb.size() == 1) {
            return haversine(pa.get(0), pb.get(0));
        }
        if ((b instanceof Polygon && contains(pb, pa.get(0))) || (a instanceof Polygon && contains(pa, pb.get(0)))) {
            return 0;
        }
        Point origin = pa.get(0);
        double[][] xa = project(pa, origin);
        double[][] xb = project(pb, origin);
        int na = a instanceof Polygon ? xa.length : Math.max(1, xa.length - 1);
        int nb = b instanceof Polygon ? xb.length : Math.max(1, xb.length - 1);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < na; i++) {
            double[] a1 = xa[i], a2 = xa[(i + 1) % xa.length];
            for (int j = 0; j < nb; j++) {
                best = Math.min(best, segmentDistance(a1, a2, xb[j], xb[(j + 1) % xb.length]));
            }
        }
        return best;
    }

    /** Great-circle distance between two points in metres. */
    public static double haversine(Point p, Point q) {
        double dLat = Math.toRadians(q.getLatitude() - p.getLatitude());
        double dLon = Math.toRadians(q.getLongitude() - p.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(p.getLatitude()))
                * Math.cos(Math.toRadians(q.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    /** The points that define a point, line or polygon. */
    public static List<Point> vertices(Geometry g) {
        if (g instanceof Point) {
            return Collections.singletonList((Point) g);
        } else if (g instanceof LineString) {
            return ((LineString) g).getPoints();
        } else if (g instanceof Polygon) {
            return ((Polygon) g).getPoints();
        } else if (g instanceof Circle) {
            return Collections.singletonList(((Circle) g).getCenter());
        }
        throw new IllegalArgumentException("Unsupported geometry " + g);
    }

    /** Ray casting in degrees: whether the point lies inside the ring. */
    static boolean contains(List<Point> ring, Point p) {
        boolean inside = false;
        for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
            Point a = ring.get(i), b = ring.get(j);
            if ((a.getLatitude() > p.getLatitude()) != (b.getLatitude() > p.getLatitude())
                    && p.getLongitude() < (b.getLongitude() - a.getLongitude()) * (p.getLatitude() - a.getLatitude())
                    / (b.getLatitude() - a.getLatitude()) + a.getLongitude()) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static double[][] project(List<Point> points, Point origin) {
        double cosLat = Math.cos(Math.toRadians(origin.getLatitude()));
        double[][] xy = new double[points.size()][];
        for (int i = 0; i < xy.length; i++) {
            Point p = points.get(i);
            double dLon = p.getLongitude() - origin.getLongitude();
            dLon = dLon > 180 ? dLon - 360 : (dLon < -180 ? dLon + 360 : dLon);
            xy[i] = new double[]{EARTH_RADIUS * Math.toRadians(dLon) * cosLat,
                    EARTH_RADIUS * Math.toRadians(p.getLatitude() - origin.getLatitude())};
        }
        return xy;
    }

    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }

    private static double pointSegment(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len));
        return Math.hypot(p[0] - a[0] - t * dx, p[1] - a[1] - t * dy);
    }

    /** Planar distance between segments a1-a2 and b1-b2; 0 when they cross. */
    private static double segmentDistance(double[] a1, double[] a2, double[] b1, double[] b2) {
        double d1 = cross(b1, b2, a1), d2 = cross(b1, b2, a2), d3 = cross(a1, a2, b1), d4 = cross(a1, a2, b2);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return 0;
        }
        return Math.min(Math.min(pointSegment(a1, b1, b2), pointSegment(a2, b1, b2)),
                Math.min(pointSegment(b1, a1, a2), pointSegment(b2, a1, a2)));
    }
}
