package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** Authentication with the backend failed or could not be done. */
public class BDAuthenticationError extends BDError {
    public BDAuthenticationError(String reason) { super(reason, true); }
}
