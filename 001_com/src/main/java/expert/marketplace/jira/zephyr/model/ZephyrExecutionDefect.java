/*
 * Declares no fields or methods, so instances carry no data.
 */
package expert.marketplace.jira.zephyr.model;

public class ZephyrExecutionDefect {

}
