// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.greenhopper.service;

public interface ServiceOutcome<T> {

    boolean isValid();

    T getValue();
}
