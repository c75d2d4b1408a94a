// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Worklog {

    Long getId();

    Issue getIssue();

    ApplicationUser getAuthorObject();

    ApplicationUser getUpdateAuthorObject();

    Date getCreated();

    Date getUpdated();

    Date getStartDate();

    Long getTimeSpent();

    String getComment();

    String getGroupLevel();

    Long getRoleLevelId();
}
