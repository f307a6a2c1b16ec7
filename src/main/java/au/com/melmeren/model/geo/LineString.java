/*
 * Polyline whose point list is wrapped read-only. Changes through getPoints fail, but the wrapped
 * list is not copied.
 */
package au.com.melmeren.model.geo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** An open line through two or more points. */
public class LineString extends Geometry {
    private final List<Point> points;

    /**
     * Arrays.asList gives a fixed-size two-element list, which the other constructor then wraps.
     */
    public LineString(Point from, Point to) {
        this(Arrays.asList(from, to));
    }

    public LineString(List<Point> points) {
        this.points = Collections.unmodifiableList(points);
    }

    public List<Point> getPoints() { return points; }
}
