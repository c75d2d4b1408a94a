/*
 * Shows the guarded web fragment only to users for whom PermissionsHelper reports console access,
 * ignoring the JiraHelper context and passing the user straight through.
 */
package com.norlafen.jira.jdbc.condition;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.norlafen.jira.jdbc.permissions.PermissionsHelper;

public class AccessConsoleWebCondition extends AbstractWebCondition {

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        return PermissionsHelper.hasConsoleAccessPermission(user);
    }

}
