// Stand-in for the host (not the real API): an issue type of the data file.
package standin.data;

import com.atlassian.jira.issue.issuetype.IssueType;

public class IssueTypeData implements IssueType {

    public String id;
    public String name;
    public String description;
    public String iconUrl;
    public Long sequence;
    public boolean subTask;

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
    public Long getSequence() {
        return sequence;
    }

    @Override
    public boolean isSubTask() {
        return subTask;
    }

    @Override
    public String toString() {
        return name;
    }
}
