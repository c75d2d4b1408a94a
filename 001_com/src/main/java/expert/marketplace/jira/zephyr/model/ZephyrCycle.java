/*
 * Public-field record of a cycle with no behavior; boxed Long, Boolean and Integer fields stay
 * null when unset, so absence differs from zero or false.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrCycle {

    public String name;
    public String description;
    public Long id;
    public String build;
    public String environment;
    /**
     * Dates stay as raw strings; nothing here parses or checks them.
     */
    public String startDate;
    public String endDate;
    public Long projectId;
    public String projectKey;
    public String createdBy;
    public String modifiedBy;
    public Boolean started;
    public Boolean ended;
    public Long versionId;
    public String createdByDisplay;
    public String versionName;
    public String expand;
    public Integer totalExecutions;
    public Long sprintId;
    public Integer totalExecuted;
    public Integer totalCycleExecutions;
    public ZephyrExecutionSummaries executionSummaries;
}
