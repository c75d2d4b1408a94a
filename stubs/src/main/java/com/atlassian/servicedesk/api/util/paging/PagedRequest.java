// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.util.paging;

public interface PagedRequest {

    int getStart();

    int getLimit();
}
