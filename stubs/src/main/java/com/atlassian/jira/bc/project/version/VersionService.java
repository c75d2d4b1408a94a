// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.project.version;

import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Collection;

public interface VersionService {

    VersionResult getVersionById(ApplicationUser user, Long versionId);

    VersionsResult getVersionsByProject(ApplicationUser user, Project project);

    class VersionResult extends ServiceOutcomeImpl<Version> {

        public VersionResult(ErrorCollection errorCollection, Version version) {
            super(errorCollection, version);
        }

        public Version getVersion() {
            return getReturnedValue();
        }
    }

    class VersionsResult extends ServiceOutcomeImpl<Collection<Version>> {

        public VersionsResult(ErrorCollection errorCollection, Collection<Version> versions) {
            super(errorCollection, versions);
        }

        public Collection<Version> getVersions() {
            return getReturnedValue();
        }
    }
}
