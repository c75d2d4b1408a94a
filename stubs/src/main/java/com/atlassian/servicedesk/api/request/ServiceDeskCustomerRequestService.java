// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.servicedesk.api.request;

public interface ServiceDeskCustomerRequestService {

    CustomerRequestQuery.Builder newQueryBuilder();

    CustomerRequestStatusQuery.Builder newStatusQueryBuilder();
}
