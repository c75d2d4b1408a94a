// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface RequestTypeService {

    RequestTypeQuery.Builder newQueryBuilder();

    /** Called by reflection. */
    PagedResponse<RequestType> getRequestTypes(ApplicationUser user, RequestTypeQuery query);
}
