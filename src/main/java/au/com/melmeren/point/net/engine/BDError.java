package au.com.melmeren.point.net.engine;

import java.io.Serializable;

/**
 * An error reported to the application, carried as an extra of the engine's error
 * broadcast. A fatal error stops the engine.
 */
public abstract class BDError implements Serializable {
    private final String reason;
    private final boolean fatal;

    protected BDError(String reason, boolean fatal) {
        this.reason = reason;
        this.fatal = fatal;
    }

    public String getReason() { return reason; }
    public boolean isFatal() { return fatal; }
    @Override
    public String toString() { return getClass().getSimpleName() + (fatal ? " (fatal): " : ": ") + reason; }
}
