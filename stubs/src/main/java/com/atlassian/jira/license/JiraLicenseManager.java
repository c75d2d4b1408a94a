// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;

public interface JiraLicenseManager {

    boolean isLicensed(ApplicationKey application);
}
