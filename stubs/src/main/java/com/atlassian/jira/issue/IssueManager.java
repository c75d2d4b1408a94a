// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue;

public interface IssueManager {

    Issue findMovedIssue(String oldIssueKey);

    Issue getIssueObject(Long id);

    Issue getIssueObject(String key);
}
