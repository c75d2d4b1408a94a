// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public interface SearchRequest {

    Long getId();

    String getName();

    String getDescription();

    ApplicationUser getOwner();

    String getOwnerUserName();

    Query getQuery();

    boolean isLoaded();

    boolean isModified();

    Long getFavouriteCount();
}
