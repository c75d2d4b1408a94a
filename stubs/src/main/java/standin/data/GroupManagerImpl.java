// Stand-in for the host (not the real API): groups and their members, from the data file.
package standin.data;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupManagerImpl implements GroupManager, GroupService {

    private final Data data;

    public GroupManagerImpl(Data data) {
        this.data = data;
    }

    @Override
    public Collection<Group> getAllGroups() {
        return new ArrayList<>(data.groups);
    }

    @Override
    public Group getGroup(String groupName) {
        return groupByName(groupName);
    }

    @Override
    public Collection<String> getGroupNamesForUser(String userName) {
        List<String> names = new ArrayList<>();
        for (GroupData group : data.groups) {
            if (isMember(group, userName)) {
                names.add(group.name);
            }
        }
        return names;
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        GroupData group = groupByName(groupName);
        return group == null ? new ArrayList<>() : new ArrayList<>(group.users);
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, Group group) {
        return user != null && group != null && isUserInGroup(user.getUsername(), group.getName());
    }

    @Override
    public boolean isUserInGroup(ApplicationUser user, String groupName) {
        return user != null && isUserInGroup(user.getUsername(), groupName);
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        return isMember(groupByName(groupName), userName);
    }

    public GroupData groupByName(String groupName) {
        if (groupName == null) {
            return null;
        }
        for (GroupData group : data.groups) {
            if (groupName.equalsIgnoreCase(group.name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Only the user names listed directly in the group count here. Jira can also count the members
     * of nested groups when the directory has them enabled.
     */
    private static boolean isMember(GroupData group, String userName) {
        if (group == null || userName == null) {
            return false;
        }
        for (String member : group.users) {
            if (userName.equalsIgnoreCase(member)) {
                return true;
            }
        }
        return false;
    }
}
