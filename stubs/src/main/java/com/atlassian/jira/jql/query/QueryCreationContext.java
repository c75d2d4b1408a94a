// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public interface QueryCreationContext {

    ApplicationUser getApplicationUser();
}
