// Stand-in for the host (not the real API): project and issue permissions from the projects' permission schemes.
package standin.data;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

public class PermissionManagerImpl implements PermissionManager {

    private final Data data;
    private final GroupManagerImpl groupManager;
    private final GlobalPermissionManagerImpl globalPermissionManager;
    private final ProjectRoleManagerImpl projectRoleManager;
    private final SchemeManagerFactoryImpl schemeManagerFactory;
    private final IssueSecurityLevelManagerImpl securityLevelManager;

    public PermissionManagerImpl(Data data, GroupManagerImpl groupManager,
            GlobalPermissionManagerImpl globalPermissionManager, ProjectRoleManagerImpl projectRoleManager,
            SchemeManagerFactoryImpl schemeManagerFactory, IssueSecurityLevelManagerImpl securityLevelManager) {
        this.data = data;
        this.groupManager = groupManager;
        this.globalPermissionManager = globalPermissionManager;
        this.projectRoleManager = projectRoleManager;
        this.schemeManagerFactory = schemeManagerFactory;
        this.securityLevelManager = securityLevelManager;
    }

    @Override
    public Collection<ProjectPermission> getAllProjectPermissions() {
        return new ArrayList<>(data.projectPermissions);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        return permissionKey != null && project != null && granted(permissionKey, project, null, user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Issue issue, ApplicationUser user) {
        if (permissionKey == null || issue == null) {
            return false;
        }
        Project project = issue.getProjectObject();
        return project != null && maySee(issue, project, user) && granted(permissionKey, project, issue, user);
    }

    private boolean granted(ProjectPermissionKey permissionKey, Project project, Issue issue, ApplicationUser user) {
        if (user != null && !user.isActive()) {
            return false;
        }
        if (ProjectPermissions.ADMINISTER_PROJECTS.equals(permissionKey)
                && globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user)) {
            return true;
        }
        Scheme scheme = schemeManagerFactory.manager(SchemeManagerFactoryImpl.PERMISSION_SCHEME).schemeFor(project);
        return scheme != null && matchesAny(scheme, permissionKey.toString(), project, issue, user);
    }

    /** The issue's security level (if any) must let the user in. */
    private boolean maySee(Issue issue, Project project, ApplicationUser user) {
        Long levelId = issue.getSecurityLevelId();
        if (levelId == null) {
            return true;
        }
        IssueSecurityLevel level = securityLevelManager.getSecurityLevel(levelId);
        if (level == null) {
            return true;
        }
        Scheme scheme = schemeManagerFactory.manager(SchemeManagerFactoryImpl.ISSUE_SECURITY_SCHEME)
                .getSchemeObject(level.getSchemeId());
        return scheme != null && matchesAny(scheme, String.valueOf(levelId), project, issue, user);
    }

    private boolean matchesAny(Scheme scheme, String entityTypeId, Project project, Issue issue, ApplicationUser user) {
        for (SchemeEntity entity : scheme.getEntities()) {
            if (entityTypeId.equals(((SchemeEntityData) entity).entityTypeId) && matches(entity, project, issue, user)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(SchemeEntity entity, Project project, Issue issue, ApplicationUser user) {
        String type = entity.getType() == null ? "" : entity.getType().toLowerCase();
        String parameter = entity.getParameter();
        boolean noParameter = parameter == null || parameter.isEmpty();
        switch (type) {
            case "group":
                return noParameter || groupManager.isUserInGroup(user, parameter);
            case "anyone":
            // An applicationrole entry admits any logged-in user in this stub and ignores its
            // parameter, unlike Jira, which, when the parameter names an application role, admits
            // only that role's users.
            case "applicationrole":
                return user != null;
            case "user":
                return user != null && !noParameter
                        && (parameter.equals(user.getKey()) || parameter.equalsIgnoreCase(user.getUsername()));
            case "projectrole":
                return user != null && !noParameter
                        && projectRoleManager.isUserInProjectRole(user, projectRoleManager.getProjectRole(Long.valueOf(parameter)), project);
            case "lead":
                return sameUser(user, project.getProjectLead());
            case "reporter":
                return issue != null && sameUser(user, issue.getReporter());
            case "assignee":
                return issue != null && sameUser(user, issue.getAssignee());
            // Entry types not listed here never grant, so custom-field entries such as userCF and
            // groupCF give false in this stub, unlike Jira, which grants them to the users or
            // groups held in the issue's field.
            default:
                return false;
        }
    }

    private static boolean sameUser(ApplicationUser user, ApplicationUser other) {
        return user != null && other != null && user.getKey() != null && user.getKey().equals(other.getKey());
    }
}
