package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** A location provider or Wi-Fi setting limits accuracy. */
public class LocationServiceNotEnabledError extends BDError {
    public LocationServiceNotEnabledError(String reason, boolean fatal) { super(reason, fatal); }
}
