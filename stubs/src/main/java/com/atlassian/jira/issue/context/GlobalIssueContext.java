// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;

public class GlobalIssueContext implements JiraContextNode {

    private static final GlobalIssueContext INSTANCE = new GlobalIssueContext();

    private GlobalIssueContext() {
    }

    public static GlobalIssueContext getInstance() {
        return INSTANCE;
    }

    /**
     * The global context covers every issue type, so it names none.
     */
    public IssueType getIssueType() {
        return null;
    }
}
