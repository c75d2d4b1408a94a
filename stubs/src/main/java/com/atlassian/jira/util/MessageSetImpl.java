// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {

    private final Set<String> errorMessages = new LinkedHashSet<>();

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public Set<String> getErrorMessages() {
        return errorMessages;
    }

    @Override
    public boolean hasAnyErrors() {
        return !errorMessages.isEmpty();
    }

    @Override
    public String toString() {
        return "Errors: " + errorMessages;
    }
}
