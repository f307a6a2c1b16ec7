package au.com.melmeren.ruleengine.model.zone;

import au.com.melmeren.model.geo.ISpatialObject;

/** The spatial part of a rule that can be checked into and out of: a fence or a beacon. */
public interface Zone {
    ISpatialObject getSpatialObject();
}
