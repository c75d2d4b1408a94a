// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.issuelink;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.jira.user.ApplicationUser;

public interface EpicService {

    ServiceOutcome<Epic> getEpic(ApplicationUser user, Long epicId);

    ServiceOutcome<Page<Epic>> getEpics(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, EpicQuery query);
}
