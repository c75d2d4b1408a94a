// Stand-in for the host (not the real API): an issue found by a search: its Lucene document carries the
// issue id (field issue_id), its getters answer from the issue of the data file.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.IssueTypeManager;
import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.config.ResolutionManager;
import com.atlassian.jira.config.StatusManager;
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

import standin.data.ProjectManagers;
import standin.issues.IssueData;
import standin.issues.IssueManagers;

public class DocumentIssueImpl implements Issue {

    private final Document document;
    private final ConstantsManager constantsManager;
    private final FieldManager fieldManager;
    private final IssueManager issueManager;
    private final IssueFactory issueFactory;
    private final AttachmentManager attachmentManager;
    private final ProjectFactory projectFactory;
    private final JqlLocalDateSupport jqlLocalDateSupport;

    /**
     * Only issueManager is ever read. It must be this program's IssueManagers, or every getter
     * except getId and getComponents throws ClassCastException. The other collaborators are stored
     * but never used, whereas the host's class answers from the document's own fields.
     */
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

    /** The issue of the data file behind the document. */
    private IssueData data() {
        IssueData data = ((IssueManagers) issueManager).data(getId());
        // An id that the data file lacks makes every getter built on data() throw
        // IllegalStateException, where the host's class would still answer from the document.
        if (data == null) {
            throw new IllegalStateException("No issue with id " + getId());
        }
        return data;
    }

    @Override
    public String getKey() {
        return data().key;
    }

    @Override
    public String getSummary() {
        return data().summary;
    }

    @Override
    public String getDescription() {
        return data().description;
    }

    @Override
    public String getEnvironment() {
        return data().environment;
    }

    @Override
    public ApplicationUser getAssignee() {
        return ComponentAccessor.getUserManager().getUserByName(data().assignee);
    }

    @Override
    public ApplicationUser getAssigneeUser() {
        return getAssignee();
    }

    @Override
    public ApplicationUser getReporter() {
        return ComponentAccessor.getUserManager().getUserByName(data().reporter);
    }

    @Override
    public Priority getPriority() {
        return data().priority == null ? null : ComponentAccessor.getComponent(PriorityManager.class).getPriority(data().priority);
    }

    @Override
    public Long getOriginalEstimate() {
        return data().originalEstimate;
    }

    @Override
    public Long getTimeSpent() {
        return data().timeSpent;
    }

    @Override
    public Long getEstimate() {
        return data().remainingEstimate;
    }

    @Override
    public Timestamp getCreated() {
        return IssueData.time(data().created);
    }

    @Override
    public Timestamp getUpdated() {
        return data().updated == null ? getCreated() : IssueData.time(data().updated);
    }

    @Override
    public Timestamp getDueDate() {
        return IssueData.time(data().due);
    }

    @Override
    public Timestamp getResolutionDate() {
        return IssueData.time(data().resolved);
    }

    @Override
    public Long getParentId() {
        Issue parent = getParentObject();
        return parent == null ? null : parent.getId();
    }

    @Override
    public Issue getParentObject() {
        IssueData parent = data().parent == null ? null : ((IssueManagers) issueManager).data(data().parent);
        return parent == null ? null : ((IssueManagers) issueManager).issueOf(parent);
    }

    @Override
    public boolean isSubTask() {
        return data().parent != null;
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        return ((IssueManagers) issueManager).subTasks(data());
    }

    @Override
    public Long getProjectId() {
        Project project = getProjectObject();
        return project == null ? null : project.getId();
    }

    @Override
    public Project getProjectObject() {
        return ComponentAccessor.getProjectManager().getProjectByCurrentKey(data().project);
    }

    @Override
    public String getResolutionId() {
        return data().resolution;
    }

    @Override
    public Resolution getResolution() {
        return data().resolution == null ? null : ComponentAccessor.getComponent(ResolutionManager.class).getResolution(data().resolution);
    }

    @Override
    public Long getSecurityLevelId() {
        return data().securityLevel;
    }

    @Override
    public Status getStatus() {
        return ComponentAccessor.getComponent(StatusManager.class).getStatus(data().status);
    }

    @Override
    public String getIssueTypeId() {
        return data().type;
    }

    @Override
    public IssueType getIssueType() {
        return ComponentAccessor.getComponent(IssueTypeManager.class).getIssueType(data().type);
    }

    @Override
    public Long getVotes() {
        return (long) data().voters.size();
    }

    @Override
    public Long getWatches() {
        return (long) data().watchers.size();
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        // Components come from this program's ProjectManagers, so the project component manager
        // must be one, or this throws ClassCastException.
        return ((ProjectManagers) ComponentAccessor.getProjectComponentManager()).getComponentsFor(this);
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return ((IssueManagers) issueManager).customFieldValue(data(), customField);
    }

    @Override
    public String toString() {
        return getKey();
    }
}
