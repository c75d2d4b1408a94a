// Stand-in for the host (not the real API): only what the plug-ins call (by reflection, looked up by class name).
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

/** A missing organization answers null. */
public interface OrganizationService {

    OrganizationsQuery.Builder newOrganizationsQueryBuilder();

    PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query);

    CustomerOrganization getById(ApplicationUser user, Integer organizationId);

    UsersInOrganizationQuery.Builder newUsersInOrganizationQuery();

    PagedResponse<ApplicationUser> getUsersInOrganization(ApplicationUser user, UsersInOrganizationQuery query);
}
