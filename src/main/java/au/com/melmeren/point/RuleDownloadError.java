package au.com.melmeren.point;

import au.com.melmeren.point.net.engine.BDError;

/** The rules could not be downloaded; the engine retries when the network returns. */
public class RuleDownloadError extends BDError {
    public RuleDownloadError(String reason) { super(reason, false); }
}
