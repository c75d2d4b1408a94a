// Stand-in for the host (not the real API): an issue priority of the data file.
package standin.data;

import com.atlassian.jira.issue.priority.Priority;

public class PriorityData extends ConstantData implements Priority {

    public String iconUrl;

    @Override
    public String getIconUrl() {
        return iconUrl;
    }
}
