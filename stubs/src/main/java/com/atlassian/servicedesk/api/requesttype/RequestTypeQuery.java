// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.requesttype;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface RequestTypeQuery {

    interface Builder {

        Builder serviceDesk(int serviceDeskId);

        Builder requestType(int requestTypeId);

        /** Called by reflection. */
        Builder group(Integer groupId);

        Builder pagedRequest(PagedRequest pagedRequest);

        RequestTypeQuery build();
    }
}
