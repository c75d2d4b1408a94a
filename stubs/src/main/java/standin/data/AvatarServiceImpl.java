// Stand-in for the host (not the real API): user avatar URLs from the base URL and the users' avatar ids.
package standin.data;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds a user avatar URL from the base URL without its trailing slash and a size, where NORMAL
 * or null becomes medium, plus the owner's encoded key and, when the data has one, the owner's
 * avatar id.
 */
public class AvatarServiceImpl implements AvatarService {

    private final UserManagerImpl userManager;

    public AvatarServiceImpl(UserManagerImpl userManager) {
        this.userManager = userManager;
    }

    @Override
    public URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        StringBuilder url = new StringBuilder(baseUrl()).append("/secure/useravatar?size=")
                .append(size == Avatar.Size.NORMAL || size == null ? "medium" : size.name().toLowerCase());
        if (avatarUser != null) {
            url.append("&ownerId=").append(URLEncoder.encode(avatarUser.getKey(), StandardCharsets.UTF_8));
            UserData user = userManager.userByKey(avatarUser.getKey());
            if (user != null && user.avatarId != null) {
                url.append("&avatarId=").append(user.avatarId);
            }
        }
        return URI.create(url.toString());
    }

    private static String baseUrl() {
        ApplicationProperties properties = ComponentAccessor.getApplicationProperties();
        String base = properties == null ? null : properties.getString(APKeys.JIRA_BASEURL);
        if (base == null) {
            return "";
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }
}
