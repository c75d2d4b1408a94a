// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public interface Comment {

    Long getId();

    Issue getIssue();

    ApplicationUser getAuthorApplicationUser();

    ApplicationUser getUpdateAuthorApplicationUser();

    Date getCreated();

    Date getUpdated();

    String getBody();

    Long getRoleLevelId();
}
