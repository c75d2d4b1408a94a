// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.project.component;

import java.util.Collection;

public interface ProjectComponentManager {

    Collection<Long> getIssueIdsWithComponent(ProjectComponent component);
}
