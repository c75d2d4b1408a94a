// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.issue.link;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface IssueLinkTypeService {

    ServiceOutcome<Collection<IssueLinkType>> getIssueLinkTypes(ApplicationUser user);
}
