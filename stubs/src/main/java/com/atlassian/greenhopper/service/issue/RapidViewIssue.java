// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service.issue;

import com.atlassian.greenhopper.model.Epic;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import java.util.List;

public interface RapidViewIssue {

    Issue getIssue();

    Epic getEpic();

    Sprint getSprint();

    List<Sprint> getClosedSprints();
}
