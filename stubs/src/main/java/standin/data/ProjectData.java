// Stand-in for the host (not the real API): a project of the data file, with its components and versions.
package standin.data;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.ProjectCategory;
import com.atlassian.jira.project.ProjectImpl;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProjectData implements ProjectImpl {

    public Long id;
    public String key;
    public String name;
    public String description;
    public String url;
    /** Project type key: software, business or service_desk. */
    public String type = "software";
    /** User name of the project lead. */
    public String lead;
    /** Id of an entry of the root list projectCategories. */
    public Long categoryId;
    public Long avatarId;
    public boolean archived;
    /** Ids of the issue types of the project's issue type scheme; empty means all issue types. */
    public List<String> issueTypes = new ArrayList<>();
    public List<ComponentData> components = new ArrayList<>();
    public List<VersionData> versions = new ArrayList<>();

    transient Data data;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public ProjectTypeKey getProjectTypeKey() {
        return new ProjectTypeKey(type);
    }

    @Override
    public ProjectCategory getProjectCategoryObject() {
        return ProjectComponents.category(data, categoryId);
    }

    @Override
    public ApplicationUser getProjectLead() {
        return ProjectComponents.userByName(lead);
    }

    @Override
    public Avatar getAvatar() {
        if (avatarId == null) {
            return null;
        }
        Long avatar = avatarId;
        return () -> avatar;
    }

    @Override
    public Collection<ProjectComponent> getProjectComponents() {
        return new ArrayList<>(components);
    }

    /** Read by the plug-in through reflection (hosts from 7.10 on). */
    public boolean isArchived() {
        return archived;
    }

    @Override
    public String toString() {
        return key;
    }
}
