// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.queue;

import java.util.List;
import java.util.Optional;

public interface Queue {

    /** Called by reflection. */
    int getId();

    /** Called by reflection. */
    int getServiceDeskId();

    String getName();

    Optional<Integer> getIssueCount();

    List<String> getFields();

    String getJql();
}
