// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueLinkManager {

    LinkCollection getLinkCollection(Issue issue, ApplicationUser user, boolean excludeSystemLinks);

    boolean isLinkingEnabled();
}
