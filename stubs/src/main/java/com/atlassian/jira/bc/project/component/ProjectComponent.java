// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {

    Long getId();

    Long getProjectId();

    String getName();

    String getDescription();

    String getLead();
}
