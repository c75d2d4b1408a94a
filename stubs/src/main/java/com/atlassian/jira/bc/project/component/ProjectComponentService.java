// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.project.component;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface ProjectComponentService {

    ProjectComponent find(ApplicationUser user, ErrorCollection errorCollection, Long id);
}
