package au.com.melmeren.rules.model.condition.types;

import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;

/**
 * A daily window from start to end, in minutes after midnight in the given time zone. A window whose
 * end is before its start runs past midnight. When days is not empty, only those days of the week
 * (Calendar.SUNDAY = 1 .. SATURDAY = 7) count.
 */
public class TimeWindowCondition extends TimeCondition {
    private final int startMinute;
    private final int endMinute;
    private final Set<Integer> days;
    private final TimeZone timeZone;

    public TimeWindowCondition(int startMinute, int endMinute, Set<Integer> days, TimeZone timeZone) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.days = days;
        this.timeZone = timeZone;
    }

    @Override
    public boolean isSatisfied() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(now());
        if (!days.isEmpty() && !days.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        return startMinute <= endMinute ? minute >= startMinute && minute < endMinute
                : minute >= startMinute || minute < endMinute;
    }
}
