// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service;

public class PageRequests {

    private final int start;
    private final Integer limit;

    private PageRequests(int start, Integer limit) {
        this.start = start;
        this.limit = limit;
    }

    /** A request for every result: starts at 0, no limit (null). */
    public static PageRequests all() {
        return new PageRequests(0, null);
    }

    public int getStart() {
        return start;
    }

    public Integer getLimit() {
        return limit;
    }
}
