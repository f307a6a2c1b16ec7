package au.com.melmeren.model.geo;

import au.com.melmeren.spatial.geometry.shape.GeoShape;

/**
 * Base of the engine's shapes: Point, Circle, LineString and Polygon. Geometries compare by identity,
 * which the engine relies on when it looks up the fence that owns a geometry.
 */
public abstract class Geometry implements GeoShape {
}
