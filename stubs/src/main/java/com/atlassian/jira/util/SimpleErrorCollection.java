// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds only general error messages; Jira's class also keeps field errors.
 */
public class SimpleErrorCollection implements ErrorCollection {

    private final List<String> errorMessages = new ArrayList<>();

    @Override
    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    @Override
    public Collection<String> getErrorMessages() {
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
