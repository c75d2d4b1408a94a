// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface ServiceDeskCustomerRequestService {

    CustomerRequestQuery.Builder newQueryBuilder();

    CustomerRequestStatusQuery.Builder newStatusQueryBuilder();

    /** Called by reflection. */
    PagedResponse<CustomerRequest> getCustomerRequests(ApplicationUser user, CustomerRequestQuery query);

    /** Called by reflection. */
    PagedResponse<CustomerRequest.CustomerRequestStatus> getCustomerRequestStatus(ApplicationUser user, CustomerRequestStatusQuery query);
}
