// Stand-in for Atlassian's com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters: an organization
// and the service desk it is added to.
package com.atlassian.servicedesk.api.organization;

public final class OrganizationServiceDeskUpdateParameters {

    private final CustomerOrganization organization;
    private final Integer serviceDeskId;

    private OrganizationServiceDeskUpdateParameters(CustomerOrganization organization, Integer serviceDeskId) {
        this.organization = organization;
        this.serviceDeskId = serviceDeskId;
    }

    public CustomerOrganization getOrganization() {
        return organization;
    }

    public Integer getServiceDeskId() {
        return serviceDeskId;
    }

    public static final class Builder {

        private CustomerOrganization organization;
        private Integer serviceDeskId;

        public Builder organization(CustomerOrganization organization) {
            this.organization = organization;
            return this;
        }

        public Builder serviceDeskId(Integer serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        public OrganizationServiceDeskUpdateParameters build() {
            return new OrganizationServiceDeskUpdateParameters(organization, serviceDeskId);
        }
    }
}
