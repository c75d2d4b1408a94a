// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.api.issuetype;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.issuetype.IssueType;

public interface ManagedIssueTypesService {

    ServiceOutcome<IssueType> getEpicIssueType();

    ServiceOutcome<IssueType> getStoryIssueType();
}
