// Stand-in for the host (not the real API): registers the host's components for people and rights.
package standin.data;

import com.atlassian.jira.auditing.AuditingManager;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.projectroles.ProjectRoleService;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.scheme.SchemeManagerFactory;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.roles.actor.UserRoleActorFactory;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;

public final class UserComponents {

    private UserComponents() {
    }

    public static void register(Data data) {
        link(data);
        UserManagerImpl users = new UserManagerImpl(data);
        GroupManagerImpl groups = new GroupManagerImpl(data);
        I18nHelperImpl i18n = new I18nHelperImpl(data);
        GlobalPermissionManagerImpl globalPermissions = new GlobalPermissionManagerImpl(data, groups);
        ProjectRoleManagerImpl roles = new ProjectRoleManagerImpl(data, groups);
        SchemeManagerFactoryImpl schemes = new SchemeManagerFactoryImpl(data);
        IssueSecurityLevelManagerImpl levels = new IssueSecurityLevelManagerImpl(data);
        PermissionManagerImpl permissions = new PermissionManagerImpl(data, groups, globalPermissions, roles, schemes, levels);

        ComponentAccessor.register(UserManager.class, users);
        ComponentAccessor.register(UserPropertyManager.class, users);
        ComponentAccessor.register(LoginService.class, users);
        ComponentAccessor.register(GroupManager.class, groups);
        ComponentAccessor.register(GroupService.class, groups);
        ComponentAccessor.register(I18nHelper.class, i18n);
        ComponentAccessor.register(JiraAuthenticationContext.class, new AuthenticationContextImpl(data, users, i18n));
        ComponentAccessor.register(GlobalPermissionManager.class, globalPermissions);
        ComponentAccessor.register(PermissionManager.class, permissions);
        ComponentAccessor.register(ProjectRoleManager.class, roles);
        ComponentAccessor.register(ProjectRoleService.class, roles);
        ComponentAccessor.register(UserRoleActorFactory.class, roles);
        ComponentAccessor.register(SchemeManagerFactory.class, schemes);
        ComponentAccessor.register(IssueSecurityLevelManager.class, levels);
        ComponentAccessor.register(AvatarService.class, new AvatarServiceImpl(users));
        ComponentAccessor.register(AuditingManager.class, new AuditingManagerImpl(data));
        ComponentAccessor.register(XsrfTokenGenerator.class, new XsrfTokenGeneratorImpl());
    }

    /** Sets the back references that the data file leaves implicit. */
    private static void link(Data data) {
        for (SchemeData scheme : data.schemes) {
            for (SchemeEntityData entity : scheme.entities) {
                entity.schemeId = scheme.id;
            }
        }
    }
}
