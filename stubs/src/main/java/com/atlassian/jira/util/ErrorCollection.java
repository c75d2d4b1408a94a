// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection {

    void addErrorMessage(String message);

    Collection<String> getErrorMessages();

    boolean hasAnyErrors();
}
