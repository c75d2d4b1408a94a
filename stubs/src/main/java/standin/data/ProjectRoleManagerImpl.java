// Stand-in for the host (not the real API): project roles and their members per project, from the data file.
package standin.data;

import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.actor.UserRoleActorFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectRoleManagerImpl implements ProjectRoleManager, ProjectRoleService, UserRoleActorFactory {

    private final Data data;
    private final GroupManagerImpl groupManager;

    public ProjectRoleManagerImpl(Data data, GroupManagerImpl groupManager) {
        this.data = data;
        this.groupManager = groupManager;
    }

    @Override
    public ProjectRole getProjectRole(Long id) {
        if (id == null) {
            return null;
        }
        for (ProjectRoleData role : data.projectRoles) {
            if (id.equals(role.id)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        if (name == null) {
            return null;
        }
        for (ProjectRoleData role : data.projectRoles) {
            if (name.equalsIgnoreCase(role.name)) {
                return role;
            }
        }
        return null;
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return new ArrayList<>(data.projectRoles);
    }

    /** The roles the user plays in the project, directly or through a group. */
    @Override
    public Collection<ProjectRole> getProjectRoles(ApplicationUser user, Project project) {
        List<ProjectRole> roles = new ArrayList<>();
        for (ProjectRoleData role : data.projectRoles) {
            if (isUserInProjectRole(user, role, project)) {
                roles.add(role);
            }
        }
        return roles;
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (user == null || projectRole == null || project == null) {
            return false;
        }
        for (RoleActorData actor : actors(projectRole, project).actors) {
            if (actor.isGroup()) {
                if (groupManager.isUserInGroup(user, actor.parameter)) {
                    return true;
                }
            } else if (actor.parameter != null && (actor.parameter.equals(user.getKey())
                    || actor.parameter.equalsIgnoreCase(user.getUsername()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ProjectRoleActors getProjectRoleActors(ApplicationUser user, ProjectRole projectRole, Project project,
            ErrorCollection errorCollection) {
        if (projectRole == null || project == null) {
            errorCollection.addErrorMessage("A project and a project role are needed.");
            return null;
        }
        if (!mayViewMembers(user, project)) {
            errorCollection.addErrorMessage("You do not have permission to view the members of role '"
                    + projectRole.getName() + "' in project '" + project.getKey() + "'.");
            return null;
        }
        return actors(projectRole, project);
    }

    private boolean mayViewMembers(ApplicationUser user, Project project) {
        GlobalPermissionManager global = ComponentAccessor.getGlobalPermissionManager();
        if (global != null && global.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            return true;
        }
        PermissionManager permissions = ComponentAccessor.getPermissionManager();
        return permissions != null && permissions.hasPermission(ProjectPermissions.ADMINISTER_PROJECTS, project, user);
    }

    /** The role's members in the project; none when the data file lists none. */
    public ProjectRoleActorsData actors(ProjectRole projectRole, Project project) {
        for (ProjectRoleActorsData entry : data.projectRoleActors) {
            if (projectRole.getId().equals(entry.role) && project.getKey().equals(entry.project)) {
                return entry;
            }
        }
        ProjectRoleActorsData none = new ProjectRoleActorsData();
        none.project = project.getKey();
        none.role = projectRole.getId();
        return none;
    }
}
