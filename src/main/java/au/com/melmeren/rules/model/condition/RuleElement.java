package au.com.melmeren.rules.model.condition;

import au.com.melmeren.model.geo.ISpatialObject;

/** A condition on a spatial object: being inside a fence or near a beacon. */
public abstract class RuleElement extends RuleCondition {
    public abstract ISpatialObject getSpatialObject();
}
