// Stand-in for the host (not the real API): registers the host's components for projects, constants, fields,
// filters and the host's settings, and holds the look-ups they share.
package standin.data;

import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.link.IssueLinkTypeService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.project.component.ProjectComponentService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusCategoryManager;
import com.atlassian.jira.config.StatusManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.BuildUtilsInfo;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

public final class ProjectComponents {

    static final ProjectPermissionKey BROWSE_PROJECTS = new ProjectPermissionKey("BROWSE_PROJECTS");

    private ProjectComponents() {
    }

    public static void register(Data data) {
        link(data);
        ProjectManagers projects = new ProjectManagers(data);
        ConstantManagers constants = new ConstantManagers(data);
        FieldManagers fields = new FieldManagers(data);
        FilterManagers filters = new FilterManagers(data);
        HostSettings settings = new HostSettings(data);

        ComponentAccessor.register(ProjectManager.class, projects);
        ComponentAccessor.register(ProjectService.class, projects);
        ComponentAccessor.register(ProjectFactory.class, projects);
        ComponentAccessor.register(ProjectComponentManager.class, projects);
        ComponentAccessor.register(ProjectComponentService.class, projects);
        ComponentAccessor.register(VersionManager.class, projects);
        ComponentAccessor.register(VersionService.class, projects);
        ComponentAccessor.register(IssueTypeSchemeManager.class, projects);
        ComponentAccessor.register(ConstantsManager.class, constants);
        ComponentAccessor.register(IssueTypeManager.class, constants);
        ComponentAccessor.register(StatusManager.class, constants);
        ComponentAccessor.register(StatusCategoryManager.class, constants);
        ComponentAccessor.register(PriorityManager.class, constants);
        ComponentAccessor.register(ResolutionManager.class, constants);
        ComponentAccessor.register(IssueLinkTypeService.class, constants);
        ComponentAccessor.register(CustomFieldManager.class, fields);
        ComponentAccessor.register(OptionsManager.class, fields);
        ComponentAccessor.register(FieldManager.class, fields);
        ComponentAccessor.register(SearchRequestManager.class, filters);
        ComponentAccessor.register(SearchRequestService.class, filters);
        ComponentAccessor.register(ApplicationProperties.class, settings);
        ComponentAccessor.register(BuildUtilsInfo.class, settings);
        ComponentAccessor.register(FeatureManager.class, settings);
        ComponentAccessor.register(JiraLicenseManager.class, settings);
    }

    /** Sets the back references that the data file leaves implicit. */
    private static void link(Data data) {
        for (ProjectData project : data.projects) {
            project.data = data;
            for (ComponentData component : project.components) {
                component.project = project;
            }
            for (VersionData version : project.versions) {
                version.project = project;
            }
        }
        for (StatusData status : data.statuses) {
            status.data = data;
        }
        for (CustomFieldData field : data.customFields) {
            for (OptionData option : field.options) {
                for (OptionData child : option.children) {
                    child.parent = option;
                }
            }
        }
    }

    static ProjectCategoryData category(Data data, Long id) {
        if (data == null || id == null) {
            return null;
        }
        for (ProjectCategoryData category : data.projectCategories) {
            if (id.equals(category.id)) {
                return category;
            }
        }
        return null;
    }

    static StatusCategoryData statusCategory(Data data, Long id) {
        if (data == null || id == null) {
            return null;
        }
        for (StatusCategoryData category : data.statusCategories) {
            if (id.equals(category.id)) {
                return category;
            }
        }
        return null;
    }

    /** Users belong to UserComponents: resolved at call time. */
    static ApplicationUser userByName(String name) {
        UserManager users = ComponentAccessor.getUserManager();
        return users == null || name == null ? null : users.getUserByName(name);
    }

    static ApplicationUser loggedInUser() {
        JiraAuthenticationContext context = ComponentAccessor.getJiraAuthenticationContext();
        return context == null ? null : context.getLoggedInUser();
    }

    /** Whether the user may browse the project (always, when no permission manager is registered). */
    public static boolean canBrowse(Project project, ApplicationUser user) {
        PermissionManager permissions = ComponentAccessor.getPermissionManager();
        return project != null && (permissions == null || permissions.hasPermission(BROWSE_PROJECTS, project, user));
    }

    static boolean sameId(Object a, Object b) {
        return a != null && b != null && Objects.equals(a.toString(), b.toString());
    }

    /** A date of the data file (yyyy-MM-dd), at midnight in the host's time zone. */
    static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
