// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security.xsrf;

import javax.servlet.http.HttpServletRequest;

public interface XsrfTokenGenerator {

    String getXsrfTokenName();

    String getToken(HttpServletRequest request);

    boolean validateToken(HttpServletRequest request, String token);
}
