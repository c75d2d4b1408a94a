/*
 * One status with its count; the int count reads zero when unset.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrExecutionSummary {
    public String statusName;
    public String statusDescription;
    public String statusColor;
    public String statusKey;
    public int count;

}
