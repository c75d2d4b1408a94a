// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.permission;

import java.util.Objects;

public class GlobalPermissionKey {

    /**
     * Only three keys are defined in this stub, while Jira's GlobalPermissionKey also has others
     * such as BULK_CHANGE.
     */
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");
    public static final GlobalPermissionKey USER_PICKER = new GlobalPermissionKey("USER_PICKER");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static GlobalPermissionKey of(String key) {
        return new GlobalPermissionKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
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
