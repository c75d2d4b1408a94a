// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;
import java.net.URI;

public interface AvatarService {

    URI getAvatarAbsoluteURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size)
            throws AvatarsDisabledException;
}
