/*
 * Status record nested in ZephyrExecution and mapped by Long in ZephyrExecutions.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrStatus
{

    public Long id;
    public Integer typr;
    public String name;
    public String description;
    public String color;
}
