// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.queue;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface QueueService {

    QueueQuery.Builder newQueueQueryBuilder();

    QueueRequestQuery.Builder newQueueRequestQueryBuilder();

    /** Called by reflection. */
    PagedResponse<Queue> getQueues(ApplicationUser user, QueueQuery query);

    /** Called by reflection. */
    PagedResponse<Issue> getRequestsByQueue(ApplicationUser user, QueueRequestQuery query);
}
