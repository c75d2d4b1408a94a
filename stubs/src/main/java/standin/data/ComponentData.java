// Stand-in for the host (not the real API): a project component of the data file.
package standin.data;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.user.ApplicationUser;

public class ComponentData implements ProjectComponent {

    public Long id;
    public String name;
    public String description;
    /** User name of the component lead. */
    public String lead;

    transient ProjectData project;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getProjectId() {
        return project == null ? null : project.id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** The lead's user key, as the host answers it. */
    @Override
    public String getLead() {
        ApplicationUser user = ProjectComponents.userByName(lead);
        return user == null ? null : user.getKey();
    }

    @Override
    public String toString() {
        return name;
    }
}
