// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface CommentManager {

    Comment getCommentById(Long id);

    List<Comment> getComments(Issue issue);
}
