// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.jql.util.JqlLocalDateSupport;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectFactory;
import com.atlassian.jira.user.ApplicationUser;

import org.apache.lucene.document.Document;

import java.sql.Timestamp;
import java.util.Collection;

public class DocumentIssueImpl implements Issue {

    private final Document document;
    private final ConstantsManager constantsManager;
    private final FieldManager fieldManager;
    private final IssueManager issueManager;
    private final IssueFactory issueFactory;
    private final AttachmentManager attachmentManager;
    private final ProjectFactory projectFactory;
    private final JqlLocalDateSupport jqlLocalDateSupport;

    public DocumentIssueImpl(Document document, ConstantsManager constantsManager, FieldManager fieldManager,
            IssueManager issueManager, IssueFactory issueFactory, AttachmentManager attachmentManager,
            ProjectFactory projectFactory, JqlLocalDateSupport jqlLocalDateSupport) {
        this.document = document;
        this.constantsManager = constantsManager;
        this.fieldManager = fieldManager;
        this.issueManager = issueManager;
        this.issueFactory = issueFactory;
        this.attachmentManager = attachmentManager;
        this.projectFactory = projectFactory;
        this.jqlLocalDateSupport = jqlLocalDateSupport;
    }

    @Override
    public Long getId() {
        String id = document.get("issue_id");
        return id == null ? null : Long.valueOf(id);
    }

    @Override
    public String getKey() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getSummary() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getDescription() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getEnvironment() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public ApplicationUser getAssignee() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public ApplicationUser getAssigneeUser() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public ApplicationUser getReporter() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Priority getPriority() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getOriginalEstimate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getTimeSpent() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getEstimate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Timestamp getCreated() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Timestamp getUpdated() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Timestamp getDueDate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Timestamp getResolutionDate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getParentId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Issue getParentObject() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public boolean isSubTask() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getProjectId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Project getProjectObject() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getResolutionId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Resolution getResolution() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getSecurityLevelId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Status getStatus() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getIssueTypeId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public IssueType getIssueType() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getVotes() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Long getWatches() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
