// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Set;

public interface LinkCollection {

    Set<IssueLinkType> getLinkTypes();

    List<Issue> getOutwardIssues(String linkTypeName);

    List<Issue> getInwardIssues(String linkTypeName);
}
