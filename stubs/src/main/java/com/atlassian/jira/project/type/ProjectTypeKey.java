// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.project.type;

import java.util.Objects;

public class ProjectTypeKey {

    private final String key;

    public ProjectTypeKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProjectTypeKey && Objects.equals(key, ((ProjectTypeKey) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
