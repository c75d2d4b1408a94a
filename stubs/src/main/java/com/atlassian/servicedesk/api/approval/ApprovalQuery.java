// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.approval;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface ApprovalQuery {

    interface Builder {

        Builder issue(Long issueId);

        Builder pagedRequest(PagedRequest pagedRequest);

        ApprovalQuery build();
    }
}
