// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.web.bean;

public class PagerFilter {

    private final int max;

    public PagerFilter(int max) {
        this.max = max;
    }

    public static PagerFilter getUnlimitedFilter() {
        return new PagerFilter(Integer.MAX_VALUE);
    }

    public int getMax() {
        return max;
    }
}
