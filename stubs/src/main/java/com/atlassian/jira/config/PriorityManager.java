// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;
import java.util.List;

public interface PriorityManager {

    Priority getPriority(String id);

    List<Priority> getPriorities();

    Priority getDefaultPriority();
}
