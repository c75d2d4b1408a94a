// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.permission;

public interface ProjectPermission {

    String getKey();

    String getCategory();

    String getNameI18nKey();

    String getDescriptionI18nKey();
}
