// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.security;

public interface IssueSecurityLevel {

    Long getId();

    String getName();

    String getDescription();

    Long getSchemeId();
}
