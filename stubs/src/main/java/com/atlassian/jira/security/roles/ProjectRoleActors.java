// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security.roles;

import java.util.Set;

public interface ProjectRoleActors {

    Set<RoleActor> getRoleActors();
}
