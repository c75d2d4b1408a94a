// Stand-in for the host (not the real API): a system field of the data file (e.g. summary, assignee).
package standin.data;

import com.atlassian.jira.issue.fields.NavigableField;

public class SystemFieldData implements NavigableField {

    public String id;
    public String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return id;
    }
}
