/*
 * Builds a one-line text form of a geometry. It writes an optional name prefix, then either a
 * circle's centre and radius or the upper-cased class name followed by the vertices
 * DistanceCalculator yields.
 */
package au.com.melmeren.point.net.engine.geometry;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.spatial.engine.distance.DistanceCalculator;

import java.util.Locale;

/**
 * Text form of a geometry for the log, WKT-like: "name: CIRCLE(lat lon, radius)", "POINT(lat lon)",
 * "LINESTRING(lat lon, ...)", "POLYGON(lat lon, ...)".
 */
public final class GeometryFormatter {
    private GeometryFormatter() {
    }

    public static String format(Geometry geometry, String name) {
        // A null name gives no prefix at all, not "null: ".
        StringBuilder text = new StringBuilder(name == null ? "" : name + ": ");
        if (geometry instanceof Circle) {
            Point c = ((Circle) geometry).getCenter();
            // Locale.US keeps the decimal separator a dot, e.g. CIRCLE(-37.813600 144.963100,
            // 50.0).
            return text.append(String.format(Locale.US, "CIRCLE(%.6f %.6f, %.1f)", c.getLatitude(), c.getLongitude(),
                    ((Circle) geometry).getRadius())).toString();
        }
        // Other geometries take their tag from the simple class name, so a Polygon prints as
        // POLYGON(...).
        text.append(geometry.getClass().getSimpleName().toUpperCase(Locale.US)).append('(');
        String separator = "";
        for (Point p : DistanceCalculator.vertices(geometry)) {
            text.append(separator).append(String.format(Locale.US, "%.6f %.6f", p.getLatitude(), p.getLongitude()));
            separator = ", ";
        }
        return text.append(')').toString();
    }
}
