// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.projectroles;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectRoleService {

    ProjectRoleActors getProjectRoleActors(ApplicationUser user, ProjectRole projectRole, Project project,
            ErrorCollection errorCollection);
}
