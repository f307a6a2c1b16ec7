package au.com.melmeren.model.geo;

/** A circle given by its centre and its radius in metres. */
public class Circle extends Geometry {
    private final Point center;
    private final double radius;

    public Circle(double latitude, double longitude, double radius) {
        this(new Point(latitude, longitude), radius);
    }

    public Circle(Point center, double radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() { return center; }
    public double getRadius() { return radius; }
}
