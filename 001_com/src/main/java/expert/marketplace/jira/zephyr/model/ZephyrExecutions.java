/*
 * Holds executions with a Long-keyed status map; executionsSummaries nests this same type
 * recursively.
 */
package expert.marketplace.jira.zephyr.model;

import java.util.List;
import java.util.Map;

public class ZephyrExecutions {

    public List<ZephyrExecution> executions;
    public Map<Long, ZephyrStatus> status;
    public ZephyrExecutions executionsSummaries;

}
