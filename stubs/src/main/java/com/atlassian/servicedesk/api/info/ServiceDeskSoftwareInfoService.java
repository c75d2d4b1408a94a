// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.info;

import com.atlassian.jira.user.ApplicationUser;

public interface ServiceDeskSoftwareInfoService {

    PublicSoftwareInfo getSoftwareInfo(ApplicationUser user);
}
