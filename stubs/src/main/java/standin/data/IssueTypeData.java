// Stand-in for the host (not the real API): an issue type of the data file.
package standin.data;

import com.atlassian.jira.issue.issuetype.IssueType;

public class IssueTypeData extends ConstantData implements IssueType {

    public String iconUrl;
    public Long sequence;
    public boolean subTask;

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
}
