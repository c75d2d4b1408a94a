// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config.managedconfiguration;

public interface ManagedConfigurationItem {

    String getItemId();

    boolean isManaged();

    ConfigurationItemAccessLevel getConfigurationItemAccessLevel();
}
