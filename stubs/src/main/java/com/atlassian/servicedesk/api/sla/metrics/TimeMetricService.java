// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.metrics;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import java.util.List;

/** The plug-in calls these by reflection; a missing metric answers null. */
public interface TimeMetricService {

    TimeMetric getTimeMetric(ApplicationUser user, ServiceDesk serviceDesk, int timeMetricId);

    List<TimeMetric> getTimeMetrics(ApplicationUser user, ServiceDesk serviceDesk);
}
