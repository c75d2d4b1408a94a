// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.issue.worklog;

import java.math.BigDecimal;

public interface TimeTrackingConfiguration {

    BigDecimal getHoursPerDay();

    BigDecimal getDaysPerWeek();
}
