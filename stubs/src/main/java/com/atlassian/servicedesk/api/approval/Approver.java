// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.approval;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Optional;

public interface Approver {

    ApplicationUser getApproverUser();

    /** Empty while the approver has not decided. */
    Optional<ApprovalDecisionType> getApproverDecision();
}
