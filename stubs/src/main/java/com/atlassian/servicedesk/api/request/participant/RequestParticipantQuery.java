// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request.participant;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface RequestParticipantQuery {

    interface Builder {

        Builder customerRequest(Long issueId);

        Builder pagedRequest(PagedRequest pagedRequest);

        RequestParticipantQuery build();
    }
}
