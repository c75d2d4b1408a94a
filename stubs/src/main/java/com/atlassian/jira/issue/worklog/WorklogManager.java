// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface WorklogManager {

    Worklog getById(Long id);

    List<Worklog> getByIssue(Issue issue);

    List<Worklog> getWorklogsUpdatedSince(long since);
}
