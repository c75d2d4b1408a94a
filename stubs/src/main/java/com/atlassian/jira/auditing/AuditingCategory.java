// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public enum AuditingCategory {
    PROJECTS("projects");

    private final String id;

    AuditingCategory(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
