// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.link;

public interface RemoteIssueLink {

    Long getId();

    Long getIssueId();

    String getGlobalId();

    String getTitle();

    String getSummary();

    String getUrl();

    String getRelationship();

    String getIconUrl();

    String getIconTitle();

    String getApplicationName();

    String getApplicationType();

    String getStatusIconLink();

    String getStatusIconUrl();

    String getStatusIconTitle();

    Boolean isResolved();
}
