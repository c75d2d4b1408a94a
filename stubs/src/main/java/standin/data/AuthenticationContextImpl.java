// Stand-in for the host (not the real API): the logged-in user (the data file's loggedInUser) and its texts.
package standin.data;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class AuthenticationContextImpl implements JiraAuthenticationContext {

    private final Data data;
    private final UserManagerImpl userManager;
    private final I18nHelper i18nHelper;

    public AuthenticationContextImpl(Data data, UserManagerImpl userManager, I18nHelper i18nHelper) {
        this.data = data;
        this.userManager = userManager;
        this.i18nHelper = i18nHelper;
    }

    /** Sets the logged-in user (the data's loggedInUser) by user name; null for anonymous. */
    public void setLoggedInUser(String userName) {
        data.loggedInUser = userName;
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return userManager.userByName(data.loggedInUser);
    }

    @Override
    public ApplicationUser getUser() {
        return getLoggedInUser();
    }

    @Override
    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }
}
