/*
 * Wraps the list of ZephyrStep held in stepBeanCollection.
 */
package expert.marketplace.jira.zephyr.model;

import java.util.List;

public class ZephyrSteps {

    public List<ZephyrStep> stepBeanCollection;
}
