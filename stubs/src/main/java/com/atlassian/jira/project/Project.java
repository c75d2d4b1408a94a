// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.project;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.project.type.ProjectTypeKey;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface Project {

    Long getId();

    String getKey();

    String getName();

    String getDescription();

    String getUrl();

    ProjectTypeKey getProjectTypeKey();

    ProjectCategory getProjectCategoryObject();

    ApplicationUser getProjectLead();

    Avatar getAvatar();

    Collection<ProjectComponent> getProjectComponents();
}
