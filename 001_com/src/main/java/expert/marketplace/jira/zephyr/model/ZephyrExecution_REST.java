/*
 * Flat execution record: status is a bare Long executionStatus, not a ZephyrStatus, and label and
 * component are single strings.
 */
package expert.marketplace.jira.zephyr.model;

import java.util.List;

public class ZephyrExecution_REST
{
    public Long id;
    /**
     * orderId is a Long here but an Integer in ZephyrExecution.
     */
    public Long orderId;
    public Long executionStatus;
    public String comment;
    public String htmlComment;
    public Long cycleId;
    public String cycleName;
    public Long versionId;
    public String versionName;
    public Long projectId;
    public String createdBy;
    public String modifiedBy;
    public Long issueId;
    public String issueKey;
    public String summary;
    public String label;
    public String component;
    public String projectKey;
    public Integer executionDefectCount;
    public Integer stepDefectCount;
    public Integer totalDefectCount;
    public Long folderId;
    public String folderName;
    /**
     * Each time comes twice, as a String and as a Long value; nothing here keeps the pair
     * consistent.
     */
    public String executedOn;
    public Long executedOnVal;
    public String executedBy;
    public String executedByDisplay;
    public String createdOn;
    public Long createdOnVal;
    public String assignee;
    public List<ZephyrDefect> defects;

}
