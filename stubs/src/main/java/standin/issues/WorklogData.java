// Stand-in for the host (not the real API): a worklog of an issue of the data file.
package standin.issues;

import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class WorklogData extends EditedEntryData implements Worklog {

    public String start;
    /** Seconds. */
    public Long timeSpent;
    public String comment;
    /** The group that may see the worklog; null for everybody. */
    public String groupLevel;

    @Override
    public ApplicationUser getAuthorObject() {
        return authorUser();
    }

    @Override
    public ApplicationUser getUpdateAuthorObject() {
        return updaterUser();
    }

    @Override
    public Date getStartDate() {
        return start != null ? IssueData.time(start) : getCreated();
    }

    @Override
    public Long getTimeSpent() {
        return timeSpent;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getGroupLevel() {
        return groupLevel;
    }
}
