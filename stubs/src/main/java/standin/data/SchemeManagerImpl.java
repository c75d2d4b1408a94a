// Stand-in for the host (not the real API): the schemes of one type and the projects using them, from the data file.
package standin.data;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeManager;

import java.util.ArrayList;
import java.util.List;

public class SchemeManagerImpl implements SchemeManager {

    private final Data data;
    private final String type;

    public SchemeManagerImpl(Data data, String type) {
        this.data = data;
        this.type = type;
    }

    @Override
    public Scheme getSchemeObject(Long id) {
        if (id == null) {
            return null;
        }
        for (SchemeData scheme : schemes()) {
            if (id.equals(scheme.id)) {
                return scheme;
            }
        }
        return null;
    }

    @Override
    public Scheme getSchemeObject(String name) {
        if (name == null) {
            return null;
        }
        for (SchemeData scheme : schemes()) {
            if (name.equals(scheme.name)) {
                return scheme;
            }
        }
        return null;
    }

    @Override
    public List<Scheme> getSchemeObjects() {
        return new ArrayList<>(schemes());
    }

    @Override
    public Scheme getSchemeFor(Project project) {
        return schemeFor(project);
    }

    public SchemeData schemeFor(Project project) {
        if (project == null || project.getKey() == null) {
            return null;
        }
        for (SchemeData scheme : schemes()) {
            if (scheme.projects.contains(project.getKey())) {
                return scheme;
            }
        }
        return null;
    }

    @Override
    public List<Project> getProjects(Scheme scheme) {
        List<Project> projects = new ArrayList<>();
        ProjectManager projectManager = ComponentAccessor.getProjectManager();
        if (scheme == null || projectManager == null) {
            return projects;
        }
        for (SchemeData s : schemes()) {
            if (s.id != null && s.id.equals(scheme.getId())) {
                for (String key : s.projects) {
                    Project project = projectManager.getProjectByCurrentKey(key);
                    if (project != null) {
                        projects.add(project);
                    }
                }
            }
        }
        return projects;
    }

    private List<SchemeData> schemes() {
        List<SchemeData> result = new ArrayList<>();
        for (SchemeData scheme : data.schemes) {
            if (type.equals(scheme.type)) {
                result.add(scheme);
            }
        }
        return result;
    }
}
