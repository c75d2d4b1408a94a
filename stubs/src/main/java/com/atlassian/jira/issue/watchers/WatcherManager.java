// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public interface WatcherManager {

    List<String> getCurrentWatcherUsernames(Issue issue);
}
