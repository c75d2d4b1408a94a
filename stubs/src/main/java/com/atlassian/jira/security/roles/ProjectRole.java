// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security.roles;

public interface ProjectRole {

    Long getId();

    String getName();

    String getDescription();
}
