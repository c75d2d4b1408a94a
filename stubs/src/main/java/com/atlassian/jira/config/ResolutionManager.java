// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.resolution.Resolution;
import java.util.List;

public interface ResolutionManager {

    Resolution getResolution(String id);

    Resolution getResolutionByName(String name);

    List<Resolution> getResolutions();
}
