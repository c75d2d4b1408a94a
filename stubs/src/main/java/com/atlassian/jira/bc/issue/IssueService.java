// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface IssueService {

    IssueResult getIssue(ApplicationUser user, Long issueId);

    IssueResult getIssue(ApplicationUser user, String issueKey);

    /**
     * Here IssueResult holds a plain Issue; the host's holds a MutableIssue.
     */
    class IssueResult extends ServiceOutcomeImpl<Issue> {

        public IssueResult(Issue issue, ErrorCollection errorCollection) {
            super(errorCollection, issue);
        }

        public Issue getIssue() {
            return getReturnedValue();
        }
    }
}
