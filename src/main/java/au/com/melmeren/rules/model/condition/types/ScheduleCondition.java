package au.com.melmeren.rules.model.condition.types;

/** Valid from one instant to another (epoch milliseconds); 0 leaves that end open. */
public class ScheduleCondition extends TimeCondition {
    private final long from;
    private final long to;

    public ScheduleCondition(long from, long to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean isSatisfied() {
        long now = now();
        return (from <= 0 || now >= from) && (to <= 0 || now < to);
    }
}
