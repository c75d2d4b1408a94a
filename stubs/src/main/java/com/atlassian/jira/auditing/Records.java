// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public interface Records {

    Iterable<AuditRecord> getResults();
}
