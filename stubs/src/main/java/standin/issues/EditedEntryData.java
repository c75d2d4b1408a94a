// Stand-in for the host (not the real API): what a comment and a worklog of an issue of the data file share.
package standin.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

abstract class EditedEntryData {

    public Long id;
    /** User names. */
    public String author;
    public String updater;
    public String created;
    public String updated;
    /** The project role that may see the entry; null for everybody. */
    public Long roleLevel;

    transient IssueData owner;

    public Long getId() {
        return id;
    }

    public Issue getIssue() {
        return owner.issue;
    }

    ApplicationUser authorUser() {
        return IssueComponents.user(author);
    }

    ApplicationUser updaterUser() {
        return IssueComponents.user(updater != null ? updater : author);
    }

    public Date getCreated() {
        return IssueData.time(created);
    }

    public Date getUpdated() {
        return updated != null ? IssueData.time(updated) : getCreated();
    }

    public Long getRoleLevelId() {
        return roleLevel;
    }
}
