// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

public interface StatusManager {

    Status getStatus(String id);

    Collection<Status> getStatuses();
}
