// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

public interface Status {

    String getId();

    String getName();

    String getDescription();

    Long getSequence();

    StatusCategory getStatusCategory();
}
