// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;

public abstract class AbstractWebCondition {

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
