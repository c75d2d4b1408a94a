// Stand-in for the host (not the real API): a permission, notification, issue security or workflow scheme.
package standin.data;

import com.atlassian.jira.scheme.Scheme;
import com.atlassian.jira.scheme.SchemeEntity;

import java.util.ArrayList;
import java.util.List;

public class SchemeData implements Scheme {

    public Long id;
    public String name;
    public String description;
    /** PermissionScheme, NotificationScheme, IssueSecurityScheme or WorkflowScheme. */
    public String type;
    /** Keys of the projects that use the scheme. */
    public List<String> projects = new ArrayList<>();
    public List<SchemeEntityData> entities = new ArrayList<>();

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
    public String getType() {
        return type;
    }

    @Override
    public List<SchemeEntity> getEntities() {
        return new ArrayList<>(entities);
    }
}
