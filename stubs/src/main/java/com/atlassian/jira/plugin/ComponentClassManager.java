// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.plugin;

public interface ComponentClassManager {

    Class<?> loadClass(String className) throws ClassNotFoundException;
}
