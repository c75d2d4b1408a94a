// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.config.properties;

public interface ApplicationProperties {

    String getString(String key);
}
