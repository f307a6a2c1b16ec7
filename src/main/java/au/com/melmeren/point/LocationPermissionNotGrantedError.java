package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** The location permissions are missing; the engine stops. */
public class LocationPermissionNotGrantedError extends BDError {
    public LocationPermissionNotGrantedError(String reason) { super(reason, true); }
}
