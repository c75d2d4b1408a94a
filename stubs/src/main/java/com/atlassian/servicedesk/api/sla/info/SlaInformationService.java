// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.info;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import java.time.Duration;

public interface SlaInformationService {

    SlaInformationQuery.Builder newInfoQueryBuilder();

    DurationFormatter getDurationFormatter();

    /** Called by reflection. */
    PagedResponse<SlaInformation> getInfo(ApplicationUser user, SlaInformationQuery query);

    interface DurationFormatter {

        String format(ApplicationUser user, Duration duration);
    }
}
