// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.worklog;

public class WorkRatio {

    /**
     * Time spent as a whole percentage of the estimate, or -1 when either value is missing or the
     * estimate is not positive.
     */
    public static long getWorkRatio(Long originalEstimate, Long timeSpent) {
        if (originalEstimate == null || timeSpent == null || originalEstimate <= 0) {
            return -1;
        }
        return timeSpent * 100 / originalEstimate;
    }
}
