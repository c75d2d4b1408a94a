// Stand-in for the host (not the real API): one user of the data file.
package standin.data;

import com.atlassian.jira.user.DelegatingApplicationUser;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class UserData implements DelegatingApplicationUser {

    /** The user key; the lower-cased name when missing. */
    public String key;
    public String name;
    public String displayName;
    public String email;
    public boolean active = true;
    /** The user's avatar id; null for the default avatar. */
    public Long avatarId;
    /** User properties (the user's PropertySet). */
    public Map<String, String> properties = new LinkedHashMap<>();
    /** Login statistics; null when the user never logged in. */
    public LoginInfoData login;

    @Override
    public String getKey() {
        return key != null ? key : (name == null ? null : name.toLowerCase());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName != null ? displayName : name;
    }

    @Override
    public String getEmailAddress() {
        return email;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserData && Objects.equals(getKey(), ((UserData) o).getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }

    @Override
    public String toString() {
        return name + "(" + getKey() + ")";
    }
}
