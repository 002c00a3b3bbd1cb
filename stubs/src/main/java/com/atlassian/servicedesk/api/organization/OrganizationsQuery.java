// Stand-in for Atlassian's com.atlassian.servicedesk.api.organization.OrganizationsQuery: the organizations of one service
// desk (or all when no id is given), one page at a time.
package com.atlassian.servicedesk.api.organization;

import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;

public final class OrganizationsQuery {

    private final Integer serviceDeskId;
    private final SimplePagedRequest pagedRequest;

    private OrganizationsQuery(Integer serviceDeskId, SimplePagedRequest pagedRequest) {
        this.serviceDeskId = serviceDeskId;
        this.pagedRequest = pagedRequest;
    }

    /** The service desk, or null for the organizations of the whole application. */
    public Integer getServiceDeskId() {
        return serviceDeskId;
    }

    public SimplePagedRequest getPagedRequest() {
        return pagedRequest;
    }

    public static final class Builder {

        private Integer serviceDeskId;
        private SimplePagedRequest pagedRequest = SimplePagedRequest.paged(0, 50);

        public Builder serviceDeskId(Integer serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
            return this;
        }

        public Builder pagedRequest(SimplePagedRequest pagedRequest) {
            this.pagedRequest = pagedRequest;
            return this;
        }

        public OrganizationsQuery build() {
            return new OrganizationsQuery(serviceDeskId, pagedRequest);
        }
    }
}
