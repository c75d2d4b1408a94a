// Stand-in for the host (not the real API): a user's login statistics from the data file.
package standin.data;

import com.atlassian.jira.bc.security.login.LoginInfo;

public class LoginInfoData implements LoginInfo {

    public Long loginCount;
    /** Times as "yyyy-MM-dd HH:mm:ss". */
    public String lastLogin;
    public String previousLogin;
    public String lastFailedLogin;
    public Long currentFailedLoginCount;
    public Long totalFailedLoginCount;
    /** Set from the data file's maxAuthenticationAttempts. */
    transient Long maxAuthenticationAttempts;

    @Override
    public Long getLoginCount() {
        return loginCount;
    }

    @Override
    public Long getLastLoginTime() {
        return PeopleTimes.millis(lastLogin);
    }

    @Override
    public Long getPreviousLoginTime() {
        return PeopleTimes.millis(previousLogin);
    }

    @Override
    public Long getLastFailedLoginTime() {
        return PeopleTimes.millis(lastFailedLogin);
    }

    @Override
    public Long getCurrentFailedLoginCount() {
        return currentFailedLoginCount;
    }

    @Override
    public Long getTotalFailedLoginCount() {
        return totalFailedLoginCount;
    }

    @Override
    public Long getMaxAuthenticationAttemptsAllowed() {
        return maxAuthenticationAttempts;
    }

    @Override
    public boolean isElevatedSecurityCheckRequired() {
        return maxAuthenticationAttempts != null && currentFailedLoginCount != null
                && currentFailedLoginCount >= maxAuthenticationAttempts;
    }
}
