// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.project.version;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;

public interface VersionManager {

    Version getVersion(Long id);

    Collection<Version> getVersions(Long projectId);

    Collection<Version> getVersionsReleased(Long projectId, boolean includeArchived);

    Collection<Version> getVersionsUnreleased(Long projectId, boolean includeArchived);

    Collection<Version> getAffectedVersionsFor(Issue issue);

    Collection<Version> getFixVersionsFor(Issue issue);

    Collection<Issue> getIssuesWithAffectsVersion(Version version);

    Collection<Issue> getIssuesWithFixVersion(Version version);
}
