// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.RemoteIssueLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.List;

public interface RemoteIssueLinkService {

    RemoteIssueLinkResult getRemoteIssueLink(ApplicationUser user, Long remoteIssueLinkId);

    RemoteIssueLinkListResult getRemoteIssueLinksForIssue(ApplicationUser user, Issue issue);

    class RemoteIssueLinkResult extends ServiceOutcomeImpl<RemoteIssueLink> {

        public RemoteIssueLinkResult(RemoteIssueLink remoteIssueLink, ErrorCollection errorCollection) {
            super(errorCollection, remoteIssueLink);
        }

        public RemoteIssueLink getRemoteIssueLink() {
            return getReturnedValue();
        }
    }

    class RemoteIssueLinkListResult extends ServiceOutcomeImpl<List<RemoteIssueLink>> {

        public RemoteIssueLinkListResult(List<RemoteIssueLink> remoteIssueLinks, ErrorCollection errorCollection) {
            super(errorCollection, remoteIssueLinks);
        }

        public List<RemoteIssueLink> getRemoteIssueLinks() {
            return getReturnedValue();
        }
    }
}
