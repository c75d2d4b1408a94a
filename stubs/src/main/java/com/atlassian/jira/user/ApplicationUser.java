// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.user;

public interface ApplicationUser {

    String getKey();

    String getName();

    String getUsername();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
