/*
 * Zone made of a single fence, given by getFence.
 */
package au.com.melmeren.application.model.zone.types;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.ruleengine.model.zone.Zone;

public interface FenceZone extends Zone {
    Fence getFence();
}
