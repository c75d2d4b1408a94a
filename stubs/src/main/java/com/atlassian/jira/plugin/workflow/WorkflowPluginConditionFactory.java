// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin.workflow;

import java.util.Map;

public interface WorkflowPluginConditionFactory {

    Map<String, ?> getDescriptorParams(Map<String, Object> conditionParams);
}
