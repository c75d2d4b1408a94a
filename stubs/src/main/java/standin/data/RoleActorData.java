// Stand-in for the host (not the real API): one member (user or group) of a project role.
package standin.data;

import com.atlassian.jira.security.roles.RoleActor;

import java.util.Objects;

public class RoleActorData implements RoleActor {

    public static final String USER_TYPE = "atlassian-user-role-actor";
    public static final String GROUP_TYPE = "atlassian-group-role-actor";

    public Long id;
    /** "user" (parameter = user key) or "group" (parameter = group name). */
    public String type = "user";
    public String parameter;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getParameter() {
        return parameter;
    }

    /** Read by the plug-in through reflection. */
    public String getType() {
        return isGroup() ? GROUP_TYPE : USER_TYPE;
    }

    public boolean isGroup() {
        return "group".equalsIgnoreCase(type) || GROUP_TYPE.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoleActorData && Objects.equals(id, ((RoleActorData) o).id)
                && Objects.equals(getType(), ((RoleActorData) o).getType())
                && Objects.equals(parameter, ((RoleActorData) o).parameter);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, getType(), parameter);
    }
}
