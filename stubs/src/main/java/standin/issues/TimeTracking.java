// Stand-in for the host (not the real API): time tracking settings of the data file (hours of a working
// day, days of a working week) and durations written in them, e.g. "1w 2d 3h" or "1 week, 2 days, 3 hours".
package standin.issues;

import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;
import com.atlassian.jira.util.JiraDurationUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import standin.data.Data;

public class TimeTracking implements JiraDurationUtils, TimeTrackingConfiguration {

    private static final String[] UNITS = {"week", "day", "hour", "minute"};

    private final Data data;

    public TimeTracking(Data data) {
        this.data = data;
    }

    @Override
    public BigDecimal getHoursPerDay() {
        return BigDecimal.valueOf(data.hoursPerDay);
    }

    @Override
    public BigDecimal getDaysPerWeek() {
        return BigDecimal.valueOf(data.daysPerWeek);
    }

    @Override
    public String getFormattedDuration(Long duration) {
        return format(duration, false);
    }

    @Override
    public String getShortFormattedDuration(Long duration) {
        return format(duration, true);
    }

    /** Seconds in working weeks, days, hours and minutes; the parts that are zero are left out. */
    private String format(Long duration, boolean small) {
        if (duration == null) {
            return "";
        }
        long day = Math.round(data.hoursPerDay * 3600);
        long[] sizes = {Math.round(data.daysPerWeek * day), day, 3600, 60};
        long rest = duration;
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            long count = rest / sizes[i];
            rest -= count * sizes[i];
            if (count > 0) {
                parts.add(small ? count + UNITS[i].substring(0, 1) : count + " " + UNITS[i] + (count == 1 ? "" : "s"));
            }
        }
        if (parts.isEmpty()) {
            return small ? "0m" : "0 minutes";
        }
        return String.join(small ? " " : ", ", parts);
    }
}
