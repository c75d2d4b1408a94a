// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface CustomerRequestQuery {

    interface Builder {

        /** Called by reflection. */
        Builder issue(Long issueId);

        Builder serviceDesk(int serviceDeskId);

        Builder requestType(int requestTypeId);

        Builder pagedRequest(PagedRequest pagedRequest);

        CustomerRequestQuery build();
    }
}
