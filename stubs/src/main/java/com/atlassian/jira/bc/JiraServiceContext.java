// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {

    ApplicationUser getLoggedInApplicationUser();
}
