/*
 * Folder record carrying its cycle, project and version ids and names, plus summaries shaped like
 * ZephyrCycle's.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrFolder
{
    public Long folderId;
    public String folderName;
    public String folderDescription;
    public Long cycleId;
    public String cycleName;
    public Long projectId;
    public String projectKey;
    public String versionName;
    public Long versionId;
    public Long folderOrderId;
    public ZephyrExecutionSummaries executionSummaries;
}
