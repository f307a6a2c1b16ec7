package au.com.melmeren.spatial.engine.stats;

/**
 * Statistics about building the spatial indexes. Nothing is collected yet; the engine creates one
 * per rule set.
 */
public class SpatialStats {
}
