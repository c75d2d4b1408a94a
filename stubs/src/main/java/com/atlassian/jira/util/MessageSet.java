// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.util;

public interface MessageSet {

    void addErrorMessage(String message);

    boolean hasAnyErrors();

    java.util.Set<String> getErrorMessages();
}
