// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedRequest;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

/** The plug-in calls these by reflection; a missing service desk answers null. */
public interface ServiceDeskService {

    PagedResponse<ServiceDesk> getServiceDesks(ApplicationUser user, PagedRequest pagedRequest);

    ServiceDesk getServiceDeskById(ApplicationUser user, int serviceDeskId);

    ServiceDesk getServiceDeskForProject(ApplicationUser user, Project project);
}
