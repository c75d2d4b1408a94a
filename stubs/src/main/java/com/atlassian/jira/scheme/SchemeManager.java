// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.scheme;

import com.atlassian.jira.project.Project;
import java.util.List;

public interface SchemeManager {

    Scheme getSchemeObject(Long id);

    Scheme getSchemeObject(String name);

    List<Scheme> getSchemeObjects();

    Scheme getSchemeFor(Project project);

    List<Project> getProjects(Scheme scheme);
}
