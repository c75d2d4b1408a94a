// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface IssueTypeSchemeManager {

    Collection<IssueType> getIssueTypesForProject(Project project);
}
