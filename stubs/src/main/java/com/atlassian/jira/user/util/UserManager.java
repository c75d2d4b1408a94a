// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface UserManager {

    ApplicationUser getUser(String userName);

    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByName(String userName);

    Collection<ApplicationUser> getAllApplicationUsers();
}
