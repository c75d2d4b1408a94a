// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.plugin;

public interface PluginInformation {

    String getVersion();
}
