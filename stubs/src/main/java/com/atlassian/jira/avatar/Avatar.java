// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.avatar;

public interface Avatar {

    enum Size {
        NORMAL
    }

    Long getId();
}
