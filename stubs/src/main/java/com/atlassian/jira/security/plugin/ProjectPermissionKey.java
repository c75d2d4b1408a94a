// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.security.plugin;

import java.util.Objects;

public class ProjectPermissionKey {

    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectPermissionKey && key.equals(((ProjectPermissionKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
