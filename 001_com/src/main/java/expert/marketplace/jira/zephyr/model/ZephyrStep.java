/*
 * One test step, each text kept in plain and html form; primitive ids default to zero.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrStep {
    public long id;
    public int orderId;
    public String step;
    public String data;
    public String result;
    public String createdBy;
    public String modifiedBy;
    public String htmlStep;
    public String htmlData;
    public String htmlResult;
}
