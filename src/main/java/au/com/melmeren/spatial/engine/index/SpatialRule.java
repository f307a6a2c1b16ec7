package au.com.melmeren.spatial.engine.index;

import au.com.melmeren.model.geo.Geometry;

/** Decides whether an indexed geometry may count as a hit, e.g. whether its zone is active. */
public interface SpatialRule {
    boolean hasHitZone(Geometry geometry);
}
