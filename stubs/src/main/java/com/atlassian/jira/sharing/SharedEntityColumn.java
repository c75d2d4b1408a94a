// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.sharing;

public class SharedEntityColumn {

    public static final SharedEntityColumn NAME = new SharedEntityColumn("name");

    private final String name;

    private SharedEntityColumn(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
