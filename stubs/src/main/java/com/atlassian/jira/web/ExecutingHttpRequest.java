// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

public class ExecutingHttpRequest {

    private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<>();

    public static HttpServletRequest get() {
        return CURRENT.get();
    }

    public static void set(HttpServletRequest request) {
        if (request == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(request);
        }
    }
}
