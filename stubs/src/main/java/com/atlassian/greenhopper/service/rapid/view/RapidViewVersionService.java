// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.rapid.view;

import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

public interface RapidViewVersionService {

    ServiceOutcome<Page<Version>> getVersionsForRapidView(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, VersionQuery query);
}
