// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public interface AuditingManager {

    Records getRecords(Long maxId, Long sinceId, Integer maxResults, Integer offset, AuditingFilter filter);
}
