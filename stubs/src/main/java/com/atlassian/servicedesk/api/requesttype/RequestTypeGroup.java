// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.requesttype;

public interface RequestTypeGroup {

    int getId();

    String getName();
}
