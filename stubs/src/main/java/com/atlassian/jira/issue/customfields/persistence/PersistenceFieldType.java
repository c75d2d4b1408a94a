// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.customfields.persistence;

public class PersistenceFieldType {

    public static final PersistenceFieldType TYPE_LIMITED_TEXT = new PersistenceFieldType("limited text");

    private final String name;

    private PersistenceFieldType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
