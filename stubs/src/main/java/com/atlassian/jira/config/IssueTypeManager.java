// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.Collection;

public interface IssueTypeManager {

    IssueType getIssueType(String id);

    Collection<IssueType> getIssueTypes();
}
