package au.com.melmeren.point.net.engine.filter;

/** Grades a fix (setting its quality) and tells whether it is accepted. */
public interface LocationFilter {
    boolean accept(TrackedLocation trackedLocation);
}
