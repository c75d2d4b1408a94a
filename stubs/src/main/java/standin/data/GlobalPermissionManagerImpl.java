// Stand-in for the host (not the real API): global permissions granted to groups and users in the data file.
package standin.data;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.GlobalPermissionType;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;

public class GlobalPermissionManagerImpl implements GlobalPermissionManager {

    private final Data data;
    private final GroupManagerImpl groupManager;

    public GlobalPermissionManagerImpl(Data data, GroupManagerImpl groupManager) {
        this.data = data;
        this.groupManager = groupManager;
    }

    @Override
    public Collection<GlobalPermissionType> getAllGlobalPermissions() {
        return new ArrayList<>(data.globalPermissions);
    }

    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        if (permissionKey == null || user == null || !user.isActive()) {
            return false;
        }
        if (isGranted(permissionKey.toString(), user)) {
            return true;
        }
        // system administrators are administrators too
        return GlobalPermissionKey.ADMINISTER.equals(permissionKey)
                && isGranted(GlobalPermissionKey.SYSTEM_ADMIN.toString(), user);
    }

    private boolean isGranted(String key, ApplicationUser user) {
        for (GlobalPermissionData p : data.globalPermissions) {
            if (!key.equals(p.key)) {
                continue;
            }
            // Besides groups, this stub can grant a global permission to single user names. Jira
            // grants global permissions to groups only.
            for (String userName : p.users) {
                if (userName.equalsIgnoreCase(user.getUsername())) {
                    return true;
                }
            }
            for (String group : p.groups) {
                if (groupManager.isUserInGroup(user, group)) {
                    return true;
                }
            }
        }
        return false;
    }
}
