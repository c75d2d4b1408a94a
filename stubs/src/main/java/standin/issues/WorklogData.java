// Stand-in for the host (not the real API): a worklog of an issue of the data file.
package standin.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class WorklogData implements Worklog {

    public Long id;
    /** User names. */
    public String author;
    public String updater;
    public String created;
    public String updated;
    public String start;
    /** Seconds. */
    public Long timeSpent;
    public String comment;
    /** The project role that may see the worklog; null for everybody. */
    public Long roleLevel;
    /** The group that may see the worklog; null for everybody. */
    public String groupLevel;

    transient IssueData owner;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public Issue getIssue() {
        return owner.issue;
    }

    @Override
    public ApplicationUser getAuthorObject() {
        return IssueComponents.user(author);
    }

    @Override
    public ApplicationUser getUpdateAuthorObject() {
        return IssueComponents.user(updater != null ? updater : author);
    }

    @Override
    public Date getCreated() {
        return IssueData.time(created);
    }

    @Override
    public Date getUpdated() {
        return updated != null ? IssueData.time(updated) : getCreated();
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

    @Override
    public Long getRoleLevelId() {
        return roleLevel;
    }
}
