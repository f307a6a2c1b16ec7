package au.com.melmeren.spatial.geometry.calculator;

/** Intersection and distance tests between shapes of type S, distances in metres. */
public interface GeometryCalculator<S> {
    boolean intersects(S a, S b);

    double getDistance(S a, S b);
}
