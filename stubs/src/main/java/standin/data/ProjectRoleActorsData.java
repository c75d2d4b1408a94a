// Stand-in for the host (not the real API): the members of one role in one project.
package standin.data;

import com.atlassian.jira.security.roles.ProjectRoleActors;
import com.atlassian.jira.security.roles.RoleActor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProjectRoleActorsData implements ProjectRoleActors {

    /** Project key. */
    public String project;
    /** Role id. */
    public Long role;
    public List<RoleActorData> actors = new ArrayList<>();

    @Override
    public Set<RoleActor> getRoleActors() {
        return new LinkedHashSet<>(actors);
    }
}
