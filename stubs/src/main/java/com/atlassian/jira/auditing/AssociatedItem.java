// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.auditing;

public interface AssociatedItem {

    enum Type {
        PROJECT
    }

    String getObjectId();

    String getObjectName();

    Type getObjectType();
}
