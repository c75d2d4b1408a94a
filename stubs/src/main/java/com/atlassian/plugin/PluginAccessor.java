// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.plugin;

public interface PluginAccessor {

    Plugin getPlugin(String key);

    Plugin getEnabledPlugin(String pluginKey);

    boolean isPluginEnabled(String key);
}
