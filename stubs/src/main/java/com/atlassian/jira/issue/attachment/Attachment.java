// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.attachment;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public interface Attachment {

    Long getId();

    Issue getIssue();

    ApplicationUser getAuthorObject();

    Timestamp getCreated();

    String getFilename();

    Long getFilesize();

    String getMimetype();
}
