// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Map;

public abstract class AbstractWebCondition {

    public void init(Map<String, String> params) {
    }

    /** What the host calls: the logged-in user and the context's "helper". */
    public boolean shouldDisplay(Map<String, Object> context) {
        return shouldDisplay(ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), (JiraHelper) context.get("helper"));
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
