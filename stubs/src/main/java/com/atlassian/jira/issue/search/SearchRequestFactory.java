// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface SearchRequestFactory {

    SearchRequest createFromQuery(SearchRequest oldSearchRequest, ApplicationUser searchUser, Query query);
}
