// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {

    Collection<Group> getAllGroups();

    Group getGroup(String groupName);

    Collection<String> getGroupNamesForUser(String userName);

    Collection<String> getUserNamesInGroup(String groupName);

    boolean isUserInGroup(ApplicationUser user, Group group);

    boolean isUserInGroup(ApplicationUser user, String groupName);

    boolean isUserInGroup(String userName, String groupName);
}
