// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.sprint;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

public interface SprintService {

    ServiceOutcome<Sprint> getSprint(ApplicationUser user, Long sprintId);

    ServiceOutcome<Page<Sprint>> getSprints(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, SprintQuery query);
}
