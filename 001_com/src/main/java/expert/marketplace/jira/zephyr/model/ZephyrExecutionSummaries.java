/*
 * Wraps one list of ZephyrExecutionSummary; ZephyrCycle and ZephyrFolder both embed it.
 */
package expert.marketplace.jira.zephyr.model;

import java.util.List;

public class ZephyrExecutionSummaries {

    public List<ZephyrExecutionSummary> executionSummary;
}
