// Stand-in for the host (not the real API): the metadata of an attachment of an issue of the data file.
package standin.issues;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;

public class AttachmentData implements Attachment {

    public Long id;
    /** User name. */
    public String author;
    public String created;
    public String filename;
    /** Bytes. */
    public Long filesize;
    public String mimetype;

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
    public Timestamp getCreated() {
        return IssueData.time(created);
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public Long getFilesize() {
        return filesize;
    }

    @Override
    public String getMimetype() {
        return mimetype;
    }
}
