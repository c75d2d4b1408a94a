// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory {

    /** What the host calls to render the module's "input-parameters", "edit-parameters" or "view" resource. */
    public Map<String, Object> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> params = new HashMap<>();
        if ("input-parameters".equals(resourceName)) {
            getVelocityParamsForInput(params);
        } else if ("edit-parameters".equals(resourceName)) {
            getVelocityParamsForEdit(params, descriptor);
        } else {
            getVelocityParamsForView(params, descriptor);
        }
        return params;
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected String extractSingleParam(Map<String, ?> params, String name) {
        Object value = params.get(name);
        // An absent parameter gives null in this stub, whereas Jira's factory throws
        // IllegalArgumentException for it.
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            if (values.length != 1) {
                throw new IllegalArgumentException("Expected exactly one value for parameter " + name);
            }
            return values[0];
        }
        return value.toString();
    }
}
