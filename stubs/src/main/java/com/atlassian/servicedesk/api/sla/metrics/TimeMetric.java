// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.sla.metrics;

public interface TimeMetric {

    int getId();

    String getName();

    Long getCustomFieldId();
}
