// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.issuetype;

public interface IssueType {

    String getId();

    String getName();

    String getDescription();

    String getIconUrl();

    Long getSequence();

    boolean isSubTask();
}
