// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.approval;

public enum ApprovalDecisionType {
    APPROVED,
    REJECTED
}
