// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.PagedRequest;

public interface UsersInOrganizationQuery {

    interface Builder {

        Builder customerOrganization(CustomerOrganization organization);

        Builder pagedRequest(PagedRequest pagedRequest);

        UsersInOrganizationQuery build();
    }
}
