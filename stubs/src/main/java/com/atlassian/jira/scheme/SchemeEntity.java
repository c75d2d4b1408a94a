// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.scheme;

public interface SchemeEntity {

    Long getId();

    Long getSchemeId();

    String getType();

    String getParameter();
}
