// Stand-in for the host (not the real API): users, their properties and login info, from the data file.
package standin.data;

import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.jira.user.util.UserManager;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.module.propertyset.memory.MemoryPropertySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class UserManagerImpl implements UserManager, UserPropertyManager, LoginService {

    private final Data data;
    private final Map<String, PropertySet> propertySets = new HashMap<>();

    public UserManagerImpl(Data data) {
        this.data = data;
    }

    @Override
    public ApplicationUser getUser(String userName) {
        return getUserByName(userName);
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return userByKey(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userByName(userName);
    }

    @Override
    public Collection<ApplicationUser> getAllApplicationUsers() {
        return new ArrayList<>(data.users);
    }

    public UserData userByName(String userName) {
        if (userName == null) {
            return null;
        }
        for (UserData user : data.users) {
            if (userName.equalsIgnoreCase(user.name)) {
                return user;
            }
        }
        return null;
    }

    public UserData userByKey(String userKey) {
        if (userKey == null) {
            return null;
        }
        for (UserData user : data.users) {
            if (userKey.equals(user.getKey())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Each user's properties live in an in-memory set that is filled once from the data file and
     * then cached by user key; unlike the host, which stores property sets in its database, any
     * change made through the set is never written back to the data file and is lost when this
     * object goes away.
     */
    @Override
    public synchronized PropertySet getPropertySet(ApplicationUser user) {
        if (user == null) {
            return null;
        }
        PropertySet set = propertySets.get(user.getKey());
        if (set == null) {
            set = new MemoryPropertySet();
            set.init(new HashMap<>(), new HashMap<>());
            UserData userData = userByKey(user.getKey());
            if (userData != null) {
                for (Map.Entry<String, String> e : userData.properties.entrySet()) {
                    set.setString(e.getKey(), e.getValue());
                }
            }
            propertySets.put(user.getKey(), set);
        }
        return set;
    }

    @Override
    public LoginInfo getLoginInfo(String userName) {
        UserData user = userByName(userName);
        if (user == null) {
            return null;
        }
        LoginInfoData info = user.login != null ? user.login : new LoginInfoData();
        info.maxAuthenticationAttempts = data.maxAuthenticationAttempts;
        return info;
    }
}
