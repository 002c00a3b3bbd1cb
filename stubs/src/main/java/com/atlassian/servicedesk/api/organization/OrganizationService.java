// Stand-in for Atlassian's com.atlassian.servicedesk.api.organization.OrganizationService: only the members the plug-in calls.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;

public interface OrganizationService {

    /**
     * A default method in this stub that returns a new builder itself, whereas in Service Desk's
     * API the service implements these builder factories.
     */
    default CreateOrganizationParameters.Builder newCreateBuilder() {
        return new CreateOrganizationParameters.Builder();
    }

    CustomerOrganization createOrganization(ApplicationUser user, CreateOrganizationParameters parameters)
            throws ServiceDeskServiceException;

    default OrganizationServiceDeskUpdateParameters.Builder newOrganizationServiceDeskUpdateParametersBuilder() {
        return new OrganizationServiceDeskUpdateParameters.Builder();
    }

    void addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters);

    default OrganizationsQuery.Builder newOrganizationsQueryBuilder() {
        return new OrganizationsQuery.Builder();
    }

    PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query);
}
