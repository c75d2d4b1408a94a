/*
 * Public-field record of one execution with no behavior; its status is a nested ZephyrStatus and
 * its defects are ZephyrDefect lists, unlike the flatter ZephyrExecution_REST.
 */
package expert.marketplace.jira.zephyr.model;

import java.util.List;
import java.util.Map;

public class ZephyrExecution
{
    public Long id;
    public Integer orderId;
    public Long cycleId;
    public String cycleName;
    public Long issueId;
    public String issueKey;
    public String issueSummary;
    /**
     * labels and components are lists here, where ZephyrExecution_REST holds a single String for
     * each.
     */
    public List<String> labels;
    public String issueDescription;
    public String projectKey;
    public Long projectId;
    public String project;
    public Long projectAvatarId;
    public String priority;
    public List<String> components;
    public Long versionId;
    public String versionName;
    public ZephyrStatus status;
    /**
     * executedOn and creationDate stay as raw strings with no parsed value alongside.
     */
    public String executedOn;
    public String creationDate;
    public String comment;
    public String htmlComment;
    public String executedBy;
    public String executedByUserName;
    /**
     * Two separate defect lists; nothing here keeps them in step.
     */
    public List<ZephyrDefect> executionDefects;
    public List<ZephyrDefect> testDefectsUnMasked;
    public Integer executionDefectCount;
    public Integer stepDefectCount;
    public Integer totalDefectCount;
    public String executedByDisplay;
    public String assignee;
    public String assigneeUserName;
    public String assigneeDisplay;
    public Boolean canViewIssue;
    public Long folderId;
    public String folderName;
    public Map<Long,String>customFieldsValueMap;
}
