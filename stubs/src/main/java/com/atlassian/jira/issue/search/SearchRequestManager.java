// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;

public interface SearchRequestManager {

    SearchRequest getSearchRequestById(ApplicationUser user, Long id);
}
