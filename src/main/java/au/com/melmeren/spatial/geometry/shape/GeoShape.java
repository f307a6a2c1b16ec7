package au.com.melmeren.spatial.geometry.shape;

/**
 * A shape on the earth's surface, in latitude and longitude degrees. Every model.geo Geometry is a
 * GeoShape; the calculators measure between them.
 */
public interface GeoShape {
}
