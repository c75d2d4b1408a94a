// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.info;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface SlaInformationQuery {

    interface Builder {

        Builder issue(Long issueId);

        /** The time metric; called by reflection. */
        Builder id(Long timeMetricId);

        Builder pagedRequest(PagedRequest pagedRequest);

        SlaInformationQuery build();
    }
}
