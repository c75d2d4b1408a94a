// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

    PropertySet getPropertySet(ApplicationUser user);
}
