// Stand-in for the host (not the real API): a comment of an issue of the data file.
package standin.issues;

import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;

public class CommentData extends EditedEntryData implements Comment {

    public String body;

    @Override
    public ApplicationUser getAuthorApplicationUser() {
        return authorUser();
    }

    @Override
    public ApplicationUser getUpdateAuthorApplicationUser() {
        return updaterUser();
    }

    @Override
    public String getBody() {
        return body;
    }
}
