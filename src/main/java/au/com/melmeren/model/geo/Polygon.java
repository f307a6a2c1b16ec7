package au.com.melmeren.model.geo;

import java.util.Collections;
import java.util.List;

/**
 * A closed area bounded by a ring of points; the last point joins the first, so it need not be
 * repeated.
 */
public class Polygon extends Geometry {
    private final List<Point> points;

    public Polygon(List<Point> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<Point> getPoints() { return points; }
}
