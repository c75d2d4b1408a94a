// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.queue;

public interface QueueService {

    QueueQuery.Builder newQueueQueryBuilder();

    QueueRequestQuery.Builder newQueueRequestQueryBuilder();
}
