// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.queue;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface QueueQuery {

    interface Builder {

        /** Called by reflection. */
        Builder serviceDeskId(int serviceDeskId);

        /** Called by reflection. */
        Builder queueId(int queueId);

        Builder includeIssueCount(boolean includeIssueCount);

        Builder pagedRequest(PagedRequest pagedRequest);

        QueueQuery build();
    }
}
