// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> {

    boolean isValid();

    T getReturnedValue();

    T get();
}
