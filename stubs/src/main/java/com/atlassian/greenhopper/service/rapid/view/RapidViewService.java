// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface RapidViewService {

    ServiceOutcome<RapidView> getRapidView(ApplicationUser user, Long rapidViewId);

    ServiceOutcome<List<RapidView>> getRapidViews(ApplicationUser user);

    ServiceOutcome<Page<RapidView>> getRapidViews(ApplicationUser user, PageRequests pageRequest, RapidViewQuery query);
}
