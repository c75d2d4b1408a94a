// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.user;

import com.atlassian.jira.component.ComponentAccessor;
import java.util.Collection;

public class UserUtils {

    public static ApplicationUser getUser(String userName) {
        return ComponentAccessor.getUserManager().getUserByName(userName);
    }

    public static Collection<ApplicationUser> getAllUsers() {
        return ComponentAccessor.getUserManager().getAllApplicationUsers();
    }
}
