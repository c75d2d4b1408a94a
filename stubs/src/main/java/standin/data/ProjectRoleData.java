// Stand-in for the host (not the real API): a project role definition of the data file.
package standin.data;

import com.atlassian.jira.security.roles.ProjectRole;

import java.util.Objects;

public class ProjectRoleData implements ProjectRole {

    public Long id;
    public String name;
    public String description;

    @Override
    public Long getId() {
        return id;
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
    public boolean equals(Object o) {
        return o instanceof ProjectRoleData && Objects.equals(id, ((ProjectRoleData) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
