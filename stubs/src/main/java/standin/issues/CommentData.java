// Stand-in for the host (not the real API): a comment of an issue of the data file.
package standin.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

public class CommentData implements Comment {

    public Long id;
    /** User names. */
    public String author;
    public String updater;
    public String created;
    public String updated;
    public String body;
    /** The project role that may see the comment; null for everybody. */
    public Long roleLevel;
    /** The group that may see the comment; null for everybody. */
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
    public ApplicationUser getAuthorApplicationUser() {
        return IssueComponents.user(author);
    }

    @Override
    public ApplicationUser getUpdateAuthorApplicationUser() {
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
    public String getBody() {
        return body;
    }

    @Override
    public Long getRoleLevelId() {
        return roleLevel;
    }
}
