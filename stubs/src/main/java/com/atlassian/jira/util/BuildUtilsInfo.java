// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {

    int[] getVersionNumbers();
}
