// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;

public interface Issue {

    Long getId();

    String getKey();

    String getSummary();

    String getDescription();

    String getEnvironment();

    ApplicationUser getAssignee();

    ApplicationUser getAssigneeUser();

    ApplicationUser getReporter();

    Priority getPriority();

    Long getOriginalEstimate();

    Long getTimeSpent();

    Long getEstimate();

    Timestamp getCreated();

    Timestamp getUpdated();

    Timestamp getDueDate();

    Timestamp getResolutionDate();

    Long getParentId();

    Issue getParentObject();

    boolean isSubTask();

    Collection<Issue> getSubTaskObjects();

    Long getProjectId();

    Project getProjectObject();

    String getResolutionId();

    Resolution getResolution();

    Long getSecurityLevelId();

    Status getStatus();

    String getIssueTypeId();

    IssueType getIssueType();

    Long getVotes();

    Long getWatches();

    Collection<ProjectComponent> getComponents();

    Object getCustomFieldValue(CustomField customField);
}
