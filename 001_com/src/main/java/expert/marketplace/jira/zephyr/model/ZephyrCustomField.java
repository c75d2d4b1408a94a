/*
 * Plain holder of one custom field's data in public fields; unset int fields read as zero.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrCustomField {

    public String responseMessage;
    public String value;
    public int selectedOptions;
    public int customFieldId;
    public int customFieldValueId;
    public String customFieldName;
    public String customFieldType;
    public int entityId;
}
