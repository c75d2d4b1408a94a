/*
 * Answers permission questions for a given user or for the logged-in Jira user, by delegating to
 * Jira's permission managers, which are fetched once from ComponentAccessor into static fields.
 * Each current-user method looks the user up in the authentication context and passes it to the
 * variant that takes a user. Administrator means holding either the system-admin or the administer
 * global permission. Console and JDBC access each require a logged-in user who is an administrator
 * or who holds the matching plugin-defined global permission.
 */
package com.norlafen.jira.jdbc.permissions;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public class PermissionsHelper {
    /**
     * Resolved once when the class is initialised and shared by every caller of the static
     * methods.
     */
    public static final PermissionManager permissionManager = ComponentAccessor.getPermissionManager();
    public static final JiraAuthenticationContext jiraAuthenticationContext = ComponentAccessor
            .getJiraAuthenticationContext();
    public static final GlobalPermissionManager globalPermissionManager = ComponentAccessor
            .getGlobalPermissionManager();
    public static final String GLOBAL_PERMISSION_COSOLE_ACCESS = "com.norlafen.jira.jdbc.permission.console.access";
    /**
     * Key for the plugin's own console-access global permission, which non-administrators need in
     * hasConsoleAccessPermission.
     */
    public static final GlobalPermissionKey permissionKeyConsoleAccess = GlobalPermissionKey
            .of(GLOBAL_PERMISSION_COSOLE_ACCESS);
    public static final String GLOBAL_PERMISSION_JDBC_ACCESS = "com.norlafen.jira.jdbc.permission.jdbc.access";
    /**
     * Key for the separate JDBC-access permission, so console and JDBC rights can be granted
     * independently.
     */
    public static final GlobalPermissionKey permissionKeyJdbcAccess = GlobalPermissionKey
            .of(GLOBAL_PERMISSION_JDBC_ACCESS);

    public static boolean hasPermissionInProject(final ProjectPermissionKey projectPermission,
            final ApplicationUser user,
            final Project project) {
        return permissionManager.hasPermission(projectPermission, project, user);
    }

    public static boolean hasCurrentUserPermissionInProject(final ProjectPermissionKey projectPermission,
            final Project project) {
        // The logged-in user may be null for anonymous requests, and it is passed on unchanged.
        return hasPermissionInProject(projectPermission, jiraAuthenticationContext.getLoggedInUser(), project);
    }

    public static boolean isCurrentUserAdministratorInProject(final Project project) {
        return hasCurrentUserPermissionInProject(ProjectPermissions.ADMINISTER_PROJECTS, project);
    }

    public static boolean hasUserGlobalPermission(final GlobalPermissionKey globalPermissionKey,
            final ApplicationUser user) {
        return globalPermissionManager.hasPermission(globalPermissionKey, user);
    }

    public static boolean hasCurrentUserGlobalPermission(final GlobalPermissionKey globalPermissionKey) {
        return hasUserGlobalPermission(globalPermissionKey, jiraAuthenticationContext.getLoggedInUser());
    }

    public static boolean isUserJiraAdministrator(ApplicationUser user) {
        // Either global permission is enough; the administer check runs only when the system-admin
        // check fails.
        return hasUserGlobalPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)
                || hasUserGlobalPermission(GlobalPermissionKey.ADMINISTER, user);
    }

    public static boolean isCurrentUserJiraAdministrator() {
        return isUserJiraAdministrator(jiraAuthenticationContext.getLoggedInUser());
    }

    /*
     * Tells if a user can access the console.
     * - To do that user needs to be logged in, and need to be jira admin/sysadmin/or need a specific permission for that.
     */
    public static boolean hasConsoleAccessPermission(ApplicationUser user) {
        // Anonymous callers are refused before any permission manager is consulted.
        if (user == null) {
            return false;
        } else {
            if (isUserJiraAdministrator(user)) {
                return true;
            } else {
                // Reached only for logged-in non-administrators, who must hold the console-access
                // key.
                return globalPermissionManager.hasPermission(permissionKeyConsoleAccess, user);
            }
        }
    }

    /*
     * Tells if a user can make JDBC queries through the JIRA JDBC driver.
     * - To do that user needs to be logged in, and need to be jira admin/sysadmin/or need a specific permission for that.
     */
    public static boolean hasJDBCAccessPermission(ApplicationUser user) {
        if (user == null) {
            return false;
        } else {
            // user logged in.
            if (isUserJiraAdministrator(user)) {
                return true;
            } else {
                // Same rule as console access, but checked against the JDBC key.
                return globalPermissionManager.hasPermission(permissionKeyJdbcAccess, user);
            }
        }
    }
}
