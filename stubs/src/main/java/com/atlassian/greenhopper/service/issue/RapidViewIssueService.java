// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.issue;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.model.rapid.RapidView;
import com.atlassian.greenhopper.service.Page;
import com.atlassian.greenhopper.service.PageRequests;
import com.atlassian.greenhopper.service.ServiceOutcome;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface RapidViewIssueService {

    ServiceOutcome<RapidViewIssue> getIssueById(ApplicationUser user, Long issueId);

    ServiceOutcome<Page<RapidViewIssue>> getIssuesForRapidView(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, Query query);

    ServiceOutcome<Page<RapidViewIssue>> getIssuesForBacklog(ApplicationUser user, RapidView rapidView, PageRequests pageRequest, Query query);

    ServiceOutcome<Page<RapidViewIssue>> getIssuesForEpic(ApplicationUser user, RapidView rapidView, Epic epic, PageRequests pageRequest, Query query);

    ServiceOutcome<Page<RapidViewIssue>> getIssuesForSprintInBoardContext(ApplicationUser user, RapidView rapidView, Sprint sprint, PageRequests pageRequest, Query query);
}
