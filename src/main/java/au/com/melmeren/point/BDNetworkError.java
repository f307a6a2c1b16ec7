package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** A network or start-up failure. */
public class BDNetworkError extends BDError {
    public BDNetworkError(String reason, boolean fatal) { super(reason, fatal); }
}
