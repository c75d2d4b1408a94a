/*
 * One defect's id, key, summary, status and resolution id, held as public fields.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrDefect {

    public Long defectId;
    public String defectKey;
    public String defectSummary;
    public String defectStatus;
    public String defectResolutionId;

}
