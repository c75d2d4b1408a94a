// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.priority;

public interface Priority {

    String getId();

    String getName();

    String getDescription();

    String getIconUrl();
}
