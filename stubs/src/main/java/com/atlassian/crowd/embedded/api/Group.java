// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.crowd.embedded.api;

public interface Group {

    String getName();
}
