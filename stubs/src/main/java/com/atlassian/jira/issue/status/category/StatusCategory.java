// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.status.category;

public interface StatusCategory {

    Long getId();

    String getKey();

    String getName();

    String getPrimaryAlias();

    String getColorName();
}
