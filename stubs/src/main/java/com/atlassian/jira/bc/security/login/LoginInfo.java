// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.security.login;

public interface LoginInfo {

    Long getLoginCount();

    Long getLastLoginTime();

    Long getPreviousLoginTime();

    Long getLastFailedLoginTime();

    Long getCurrentFailedLoginCount();

    Long getTotalFailedLoginCount();

    Long getMaxAuthenticationAttemptsAllowed();

    boolean isElevatedSecurityCheckRequired();
}
