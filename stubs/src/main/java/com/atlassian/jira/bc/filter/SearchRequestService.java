// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

public interface SearchRequestService {

    SearchRequest getFilter(JiraServiceContext serviceContext, Long filterId);

    SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceContext,
            SharedEntitySearchParameters searchParameters, int pagePosition, int pageWidth);
}
