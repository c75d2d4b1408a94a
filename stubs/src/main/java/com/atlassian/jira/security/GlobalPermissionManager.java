// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GlobalPermissionManager {

    Collection<GlobalPermissionType> getAllGlobalPermissions();

    boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);
}
