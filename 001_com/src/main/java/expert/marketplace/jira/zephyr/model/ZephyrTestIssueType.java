/*
 * Holds one issue type id, kept as a String, not a number.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrTestIssueType {

    public String testcaseIssueTypeId;

}
