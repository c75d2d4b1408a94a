// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.issue.Issue;
import java.time.Instant;

public interface CustomerRequest {

    int getServiceDeskId();

    int getRequestTypeId();

    Issue getIssue();

    interface CustomerRequestStatus {

        String status();

        Instant statusInstant();
    }
}
