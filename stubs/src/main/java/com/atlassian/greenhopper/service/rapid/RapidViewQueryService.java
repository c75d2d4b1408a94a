// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface RapidViewQueryService {

    ServiceOutcome<Query> getBacklogQuery(ApplicationUser user, RapidView rapidView);

    ServiceOutcome<Query> getEpicQuery(ApplicationUser user, Epic epic);
}
