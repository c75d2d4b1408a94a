/*
 * Links an execution to a step by primitive ids; the boxed executedOn may be null, unlike those
 * ids.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrStepResult {

    public long id;
    public String status;
    public String comment;
    public String htmlComment;
    public long executionId;
    public long stepId;
    public String modifiedBy;
    public Long executedOn;

}
