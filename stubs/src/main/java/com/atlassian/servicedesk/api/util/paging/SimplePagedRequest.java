// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.util.paging;

public class SimplePagedRequest implements PagedRequest {

    private final int start;
    private final int limit;

    public SimplePagedRequest(PagedRequest pagedRequest) {
        this.start = pagedRequest.getStart();
        this.limit = pagedRequest.getLimit();
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
