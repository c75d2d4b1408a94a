// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.resolution;

public interface Resolution {

    String getId();

    String getName();

    String getDescription();

    Long getSequence();
}
