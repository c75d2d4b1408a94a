// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.approval;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import java.util.List;

/** A missing approval answers null. */
public interface ApprovalService {

    ApprovalQuery.Builder newQueryBuilder();

    Approval getApprovalById(ApplicationUser user, int approvalId);

    PagedResponse<Approval> getApprovals(ApplicationUser user, ApprovalQuery query);

    List<Approver> getApprovers(ApplicationUser user, Approval approval);
}
