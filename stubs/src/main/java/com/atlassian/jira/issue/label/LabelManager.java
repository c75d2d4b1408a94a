// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.label;

import java.util.Set;

public interface LabelManager {

    Set<Label> getLabels(Long issueId);
}
