// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.scheme;

public interface SchemeManagerFactory {

    SchemeManager getSchemeManager(String type);
}
