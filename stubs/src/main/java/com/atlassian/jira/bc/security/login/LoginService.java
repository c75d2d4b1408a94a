// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc.security.login;

public interface LoginService {

    LoginInfo getLoginInfo(String userName);
}
