// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public interface JiraAuthenticationContext {

    ApplicationUser getLoggedInUser();

    ApplicationUser getUser();

    I18nHelper getI18nHelper();
}
