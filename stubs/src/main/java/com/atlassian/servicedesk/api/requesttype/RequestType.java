// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.requesttype;

import java.util.List;

public interface RequestType {

    int getId();

    long getIssueTypeId();

    String getName();

    String getDescription();

    List<RequestTypeGroup> getGroups();
}
