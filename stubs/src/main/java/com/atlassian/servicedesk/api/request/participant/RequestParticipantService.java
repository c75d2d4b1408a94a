// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request.participant;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface RequestParticipantService {

    RequestParticipantQuery.Builder newQueryBuilder();

    /** Called by reflection. */
    PagedResponse<ApplicationUser> getRequestParticipants(ApplicationUser user, RequestParticipantQuery query);
}
