// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.List;

public interface ProjectService {

    ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user);

    GetProjectResult getProjectById(Long id);

    GetProjectResult getProjectById(ApplicationUser user, Long id);

    GetProjectResult getProjectByKey(ApplicationUser user, String key);

    class GetProjectResult extends ServiceOutcomeImpl<Project> {

        public GetProjectResult(ErrorCollection errorCollection, Project project) {
            super(errorCollection, project);
        }

        public Project getProject() {
            return getReturnedValue();
        }
    }
}
