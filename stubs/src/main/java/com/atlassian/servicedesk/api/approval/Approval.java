// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.approval;

import java.util.Optional;

public interface Approval {

    int getId();

    long getIssueId();

    String getName();

    /** Empty while no decision is taken. */
    Optional<ApprovalDecision> getDecision();
}
