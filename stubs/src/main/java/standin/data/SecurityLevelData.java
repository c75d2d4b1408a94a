// Stand-in for the host (not the real API): an issue security level of an issue security scheme.
package standin.data;

import com.atlassian.jira.issue.security.IssueSecurityLevel;

public class SecurityLevelData implements IssueSecurityLevel {

    public Long id;
    public String name;
    public String description;
    /** Id of the IssueSecurityScheme the level belongs to. */
    public Long schemeId;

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
    public Long getSchemeId() {
        return schemeId;
    }
}
