// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * The host's outcome also exposes its ErrorCollection; here only isValid reads it.
 */
public class ServiceOutcomeImpl<T> implements ServiceOutcome<T> {

    private final ErrorCollection errorCollection;
    private final T value;

    public ServiceOutcomeImpl(ErrorCollection errorCollection, T value) {
        this.errorCollection = errorCollection == null ? new SimpleErrorCollection() : errorCollection;
        this.value = value;
    }

    @Override
    public boolean isValid() {
        return !errorCollection.hasAnyErrors();
    }

    @Override
    public T getReturnedValue() {
        return value;
    }

    @Override
    public T get() {
        return value;
    }
}
