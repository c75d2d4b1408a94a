// Stand-in for the host (not the real API): one entry of a scheme (who gets a permission, notification or level).
package standin.data;

import com.atlassian.jira.scheme.SchemeEntity;

public class SchemeEntityData implements SchemeEntity {

    public Long id;
    /** group, user, projectrole, lead, reporter, assignee or anyone. */
    public String type;
    /** Group name, user name or key, role id; empty for the types that need none. */
    public String parameter;
    /** What the entry is for: permission key, event name or security level id. */
    public String entityTypeId;
    /** Set from the owning scheme. */
    transient Long schemeId;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getParameter() {
        return parameter;
    }
}
