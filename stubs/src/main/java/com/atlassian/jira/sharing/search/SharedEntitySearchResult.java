// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.sharing.search;

import java.util.List;

public interface SharedEntitySearchResult<E> {

    List<E> getResults();
}
