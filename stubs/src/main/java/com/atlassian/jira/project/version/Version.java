// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;
import java.util.Date;

public interface Version {

    Long getId();

    String getName();

    String getDescription();

    Long getProjectId();

    Project getProject();

    boolean isArchived();

    boolean isReleased();

    Date getStartDate();

    Date getReleaseDate();
}
