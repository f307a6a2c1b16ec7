package au.com.melmeren.spatial.engine.index;

import au.com.melmeren.model.geo.Geometry;

import java.util.Collection;

/**
 * Spatial lookups over a set of geometries. When a rule is set, only geometries it accepts are
 * returned.
 */
public interface SpatialQuery<T extends Geometry> {
    void setRule(SpatialRule rule);

    void add(T geometry);

    void clear();

    int size();

    /** Geometries that touch or overlap the query. */
    Collection<T> findIntersecting(Geometry query);

    /** Geometries that the query lies entirely within. */
    Collection<T> findWithin(Geometry query);

    /** The geometry closest to the query, or null when none is accepted. */
    T findNearest(Geometry query);
}
