// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.util.paging;

public class LimitedPagedRequestImpl implements PagedRequest {

    private final int start;
    private final int limit;

    private LimitedPagedRequestImpl(int start, int limit) {
        this.start = start;
        this.limit = limit;
    }

    /** A page from start of size limit, the size capped at maxLimit. */
    public static LimitedPagedRequestImpl create(int start, int limit, int maxLimit) {
        return new LimitedPagedRequestImpl(start, Math.min(limit, maxLimit));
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
