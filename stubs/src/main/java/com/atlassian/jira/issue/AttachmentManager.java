// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.List;

public interface AttachmentManager {

    Attachment getAttachment(Long id);

    List<Attachment> getAttachments(Issue issue);
}
