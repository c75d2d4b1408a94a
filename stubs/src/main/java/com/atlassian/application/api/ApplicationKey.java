// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {

    private final String key;

    public ApplicationKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && key.equals(((ApplicationKey) o).key);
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
