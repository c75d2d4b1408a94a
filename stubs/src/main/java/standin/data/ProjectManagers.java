// Stand-in for the host (not the real API): projects, their components, versions and issue types, from the data file.
package standin.data;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.bc.project.component.ProjectComponentManager;
import com.atlassian.jira.bc.project.component.ProjectComponentService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ProjectManagers implements ProjectManager, ProjectService, ProjectFactory, ProjectComponentManager,
        ProjectComponentService, VersionManager, VersionService, IssueTypeSchemeManager {

    private final Data data;

    public ProjectManagers(Data data) {
        this.data = data;
    }

    // -- projects --

    @Override
    public Project getProjectObj(Long id) {
        return project(id);
    }

    @Override
    public Project getProjectByCurrentKey(String projectKey) {
        for (ProjectData project : data.projects) {
            if (project.key != null && project.key.equalsIgnoreCase(projectKey)) {
                return project;
            }
        }
        return null;
    }

    @Override
    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        List<Project> visible = new ArrayList<>();
        for (ProjectData project : data.projects) {
            if (ProjectComponents.canBrowse(project, user)) {
                visible.add(project);
            }
        }
        return new ServiceOutcomeImpl<>(new SimpleErrorCollection(), visible);
    }

    /** As the logged-in user. */
    @Override
    public GetProjectResult getProjectById(Long id) {
        return getProjectById(ProjectComponents.loggedInUser(), id);
    }

    @Override
    public GetProjectResult getProjectById(ApplicationUser user, Long id) {
        return projectResult(user, project(id), "No project with id '" + id + "'.");
    }

    @Override
    public GetProjectResult getProjectByKey(ApplicationUser user, String key) {
        return projectResult(user, getProjectByCurrentKey(key), "No project with key '" + key + "'.");
    }

    private GetProjectResult projectResult(ApplicationUser user, Project project, String notFound) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (project == null || !ProjectComponents.canBrowse(project, user)) {
            errors.addErrorMessage(notFound);
            return new GetProjectResult(errors, null);
        }
        return new GetProjectResult(errors, project);
    }

    private ProjectData project(Long id) {
        for (ProjectData project : data.projects) {
            if (id != null && id.equals(project.id)) {
                return project;
            }
        }
        return null;
    }

    // -- issue types of a project --

    @Override
    public Collection<IssueType> getIssueTypesForProject(Project project) {
        ProjectData known = project == null ? null : project(project.getId());
        List<IssueType> types = new ArrayList<>();
        if (known == null) {
            return types;
        }
        for (IssueTypeData type : data.issueTypes) {
            if (known.issueTypes.isEmpty() || known.issueTypes.contains(type.id)) {
                types.add(type);
            }
        }
        return types;
    }

    // -- components --

    @Override
    public ProjectComponent find(ApplicationUser user, ErrorCollection errorCollection, Long id) {
        ComponentData component = component(id);
        if (component == null || !ProjectComponents.canBrowse(component.project, user)) {
            if (errorCollection != null) {
                errorCollection.addErrorMessage("No component with id '" + id + "'.");
            }
            return null;
        }
        return component;
    }

    @Override
    public Collection<Long> getIssueIdsWithComponent(ProjectComponent component) {
        List<Long> ids = new ArrayList<>();
        if (component == null) {
            return ids;
        }
        for (Issue issue : issuesWith(fields -> fields.components, component.getId())) {
            ids.add(issue.getId());
        }
        return ids;
    }

    /** The components of an issue, from the data file's issueProjectFields (for whoever answers Issue.getComponents). */
    public Collection<ProjectComponent> getComponentsFor(Issue issue) {
        List<ProjectComponent> components = new ArrayList<>();
        IssueProjectFieldsData fields = issue == null ? null : data.issueProjectFields.get(issue.getKey());
        if (fields != null) {
            for (Long id : fields.components) {
                ComponentData component = component(id);
                if (component != null) {
                    components.add(component);
                }
            }
        }
        return components;
    }

    private ComponentData component(Long id) {
        for (ProjectData project : data.projects) {
            for (ComponentData component : project.components) {
                if (id != null && id.equals(component.id)) {
                    return component;
                }
            }
        }
        return null;
    }

    // -- versions --

    @Override
    public Version getVersion(Long id) {
        for (ProjectData project : data.projects) {
            for (VersionData version : project.versions) {
                if (id != null && id.equals(version.id)) {
                    return version;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Version> getVersions(Long projectId) {
        ProjectData project = project(projectId);
        return project == null ? new ArrayList<>() : new ArrayList<>(project.versions);
    }

    @Override
    public Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived) {
        return versions(projectId, true, includeArchived);
    }

    @Override
    public Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived) {
        return versions(projectId, false, includeArchived);
    }

    private Collection<Version> versions(Long projectId, boolean released, boolean includeArchived) {
        List<Version> versions = new ArrayList<>();
        ProjectData project = project(projectId);
        if (project != null) {
            for (VersionData version : project.versions) {
                if (version.released == released && (includeArchived || !version.archived)) {
                    versions.add(version);
                }
            }
        }
        return versions;
    }

    @Override
    public Collection<Version> getAffectedVersionsFor(Issue issue) {
        return versionsOf(issue, fields -> fields.affectsVersions);
    }

    @Override
    public Collection<Version> getFixVersionsFor(Issue issue) {
        return versionsOf(issue, fields -> fields.fixVersions);
    }

    private Collection<Version> versionsOf(Issue issue, Function<IssueProjectFieldsData, List<Long>> which) {
        List<Version> versions = new ArrayList<>();
        IssueProjectFieldsData fields = issue == null ? null : data.issueProjectFields.get(issue.getKey());
        if (fields != null) {
            for (Long id : which.apply(fields)) {
                Version version = getVersion(id);
                if (version != null) {
                    versions.add(version);
                }
            }
        }
        return versions;
    }

    @Override
    public Collection<Issue> getIssuesWithAffectsVersion(Version version) {
        return version == null ? new ArrayList<>() : issuesWith(fields -> fields.affectsVersions, version.getId());
    }

    @Override
    public Collection<Issue> getIssuesWithFixVersion(Version version) {
        return version == null ? new ArrayList<>() : issuesWith(fields -> fields.fixVersions, version.getId());
    }

    /** The issues whose list (versions or components) holds the id; issues come from the IssueService at call time. */
    private List<Issue> issuesWith(Function<IssueProjectFieldsData, List<Long>> which, Long id) {
        List<Issue> issues = new ArrayList<>();
        IssueService issueService = ComponentAccessor.getIssueService();
        if (issueService == null || id == null) {
            return issues;
        }
        // Each issue is fetched as the logged-in user, so the IssueService leaves out any issue
        // that user may not browse. The component and version lookups that call this therefore
        // depend on who is logged in, while the real ProjectComponentManager and VersionManager do
        // no permission check of their own.
        ApplicationUser user = ProjectComponents.loggedInUser();
        for (Map.Entry<String, IssueProjectFieldsData> entry : data.issueProjectFields.entrySet()) {
            if (!which.apply(entry.getValue()).contains(id)) {
                continue;
            }
            IssueService.IssueResult result = issueService.getIssue(user, entry.getKey());
            if (result != null && result.isValid() && result.getIssue() != null) {
                issues.add(result.getIssue());
            }
        }
        return issues;
    }

    @Override
    public VersionResult getVersionById(ApplicationUser user, Long versionId) {
        ErrorCollection errors = new SimpleErrorCollection();
        Version version = getVersion(versionId);
        if (version == null || !ProjectComponents.canBrowse(version.getProject(), user)) {
            errors.addErrorMessage("No version with id '" + versionId + "'.");
            return new VersionResult(errors, null);
        }
        return new VersionResult(errors, version);
    }

    @Override
    public VersionsResult getVersionsByProject(ApplicationUser user, Project project) {
        ErrorCollection errors = new SimpleErrorCollection();
        ProjectData known = project == null ? null : project(project.getId());
        if (known == null || !ProjectComponents.canBrowse(known, user)) {
            errors.addErrorMessage("No project" + (project == null ? "." : " with id '" + project.getId() + "'."));
            return new VersionsResult(errors, Collections.emptyList());
        }
        return new VersionsResult(errors, new ArrayList<>(known.versions));
    }
}
