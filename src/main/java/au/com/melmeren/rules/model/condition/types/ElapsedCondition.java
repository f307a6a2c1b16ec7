package au.com.melmeren.rules.model.condition.types;

/**
 * Satisfied while the time elapsed since an instant (epoch milliseconds) is at least minSeconds and,
 * when maxSeconds is positive, below maxSeconds.
 */
public class ElapsedCondition extends TimeCondition {
    private final long since;
    private final double minSeconds;
    private final double maxSeconds;

    public ElapsedCondition(long since, double minSeconds, double maxSeconds) {
        this.since = since;
        this.minSeconds = minSeconds;
        this.maxSeconds = maxSeconds;
    }

    @Override
    public boolean isSatisfied() {
        double elapsed = (now() - since) / 1000.0;
        return elapsed >= minSeconds && (maxSeconds <= 0 || elapsed < maxSeconds);
    }
}
