// Stand-in for the host (not the real API): an issue priority of the data file.
package standin.data;

import com.atlassian.jira.issue.priority.Priority;

public class PriorityData implements Priority {

    public String id;
    public String name;
    public String description;
    public String iconUrl;

    @Override
    public String getId() {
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
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        return name;
    }
}
