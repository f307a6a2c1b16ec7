package au.com.melmeren.point.net.engine;

/** Gives time conditions the time of the fix being evaluated, or the clock before the first one. */
public final class TimeListener {
    private final ZoneRuleEngine engine;

    TimeListener(ZoneRuleEngine engine) { this.engine = engine; }

    public long getTime() {
        return engine.lastEvaluationTime > 0 ? engine.lastEvaluationTime : System.currentTimeMillis();
    }
}
