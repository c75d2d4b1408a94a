// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface CustomerRequestStatusQuery {

    interface Builder {

        Builder issue(Long issueId);

        Builder pagedRequest(PagedRequest pagedRequest);

        CustomerRequestStatusQuery build();
    }
}
