// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public interface SharedEntitySearchParameters {

    SharedEntitySearchContext getEntitySearchContext();

    String getName();

    String getDescription();

    Boolean getFavourite();

    SharedEntityColumn getSortColumn();

    boolean isAscendingSort();

    String getUserName();

    Object getShareTypeParameter();

    Object getTextSearchMode();
}
