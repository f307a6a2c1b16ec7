package au.com.melmeren.model.geo;

/** Anything that occupies a geometry, such as a fence or a beacon. */
public interface ISpatialObject {
    Geometry getGeometry();
}
