// Stand-in for the host (not the real API): issue security levels from the data file.
package standin.data;

import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;

import java.util.ArrayList;
import java.util.List;

public class IssueSecurityLevelManagerImpl implements IssueSecurityLevelManager {

    private final Data data;

    public IssueSecurityLevelManagerImpl(Data data) {
        this.data = data;
    }

    @Override
    public IssueSecurityLevel getSecurityLevel(Long id) {
        if (id == null) {
            return null;
        }
        for (SecurityLevelData level : data.issueSecurityLevels) {
            if (id.equals(level.id)) {
                return level;
            }
        }
        return null;
    }

    @Override
    public List<IssueSecurityLevel> getAllIssueSecurityLevels() {
        return new ArrayList<>(data.issueSecurityLevels);
    }
}
