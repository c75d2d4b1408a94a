// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public interface ChangedValue {

    String getName();

    String getFrom();

    String getTo();
}
