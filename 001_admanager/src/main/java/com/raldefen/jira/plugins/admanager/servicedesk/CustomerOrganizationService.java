/*
 * Resolves a list of organization names to Service Desk customer organizations attached to a
 * project's service desk, creating or linking them as needed. prepareOrganizations finds the
 * service desk once and builds an OrganizationsHolder, which fetches and caches both that desk's
 * organizations and the application-wide list the first time each is asked for. Each distinct name
 * is then tried in order: already on the desk, existing elsewhere and linked to the desk, or newly
 * created and linked. Every Service Desk call runs as the logged-in user taken from the
 * authentication context.
 */
package com.raldefen.jira.plugins.admanager.servicedesk;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.servicedesk.api.ServiceDesk;
import com.atlassian.servicedesk.api.ServiceDeskManager;
import com.atlassian.servicedesk.api.ServiceDeskServiceException;
import com.atlassian.servicedesk.api.organization.CreateOrganizationParameters;
import com.atlassian.servicedesk.api.organization.CustomerOrganization;
import com.atlassian.servicedesk.api.organization.OrganizationService;
import com.atlassian.servicedesk.api.organization.OrganizationServiceDeskUpdateParameters;
import com.atlassian.servicedesk.api.organization.OrganizationsQuery;
import com.atlassian.servicedesk.api.util.paging.PagedResponse;
import com.atlassian.servicedesk.api.util.paging.SimplePagedRequest;
import com.raldefen.jira.plugins.admanager.function.copyproperty.exception.ServiceDeskNotFoundException;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class CustomerOrganizationService {
    private static final AdLogger log = AdLoggerFactory.getLogger(CustomerOrganizationService.class);

    private final JiraAuthenticationContext jiraAuthenticationContext;

    public List<CustomerOrganization> prepareOrganizations(final Project project, final List<String> organizationsNames) {
        // getServiceDesk throws ServiceDeskNotFoundException when the project has no service desk,
        // so the whole call fails before any name is processed.
        int serviceDeskId = getServiceDesk(project).getId();
        OrganizationsHolder organizationsHolder = new OrganizationsHolder(serviceDeskId);

        // distinct() matters because the holder's cached lists are not updated after a link or
        // create, so a repeated name would otherwise be created twice; for ["A","B","A"] only A
        // and B are handled, in that order, and names whose creation failed are left out.
        return organizationsNames
                .stream()
                .distinct()
                .map(organizationName -> getOrCreateOrganizationForCurrentProject(organizationsHolder, organizationName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList());
    }

    /**
     * The three steps are passed in order, with the link and create steps supplied as lambdas, so
     * an organization is only created when neither cached list holds the name.
     */
    private Optional<CustomerOrganization> getOrCreateOrganizationForCurrentProject(final OrganizationsHolder organizationsHolder,
                                                                                   final String organizationName) {
        return OptionalConsumer.of(findOrganizationInProject(organizationsHolder, organizationName))
                .or(() -> findOrganizationInApplicationAndAssignToProject(organizationsHolder, organizationName))
                .or(() -> createOrganizationAndAssignToProject(organizationsHolder.getServiceDeskId(), organizationName))
                .getOptional();
    }

    /**
     * Linking happens only if creation produced an organization; a failed create yields empty and
     * nothing is added to the desk.
     */
    private Optional<CustomerOrganization> createOrganizationAndAssignToProject(final Integer serviceDeskId,
                                                                                final String organizationName) {
        return createOrganization(organizationName)
                .map(organization -> addOrganizationToServiceDesk(organization, serviceDeskId));
    }

    private Optional<CustomerOrganization> createOrganization(final String organizationName) {
        CreateOrganizationParameters params = getOrganizationService().newCreateBuilder()
                .name(organizationName)
                .build();

        // A ServiceDeskServiceException is logged and turned into an empty result, so one bad name
        // drops out of the list instead of aborting the whole batch.
        try {
            return Optional.of(getOrganizationService().createOrganization(getLoggedInUser(), params));
        } catch (ServiceDeskServiceException e) {
            log.error(e);
        }

        return Optional.empty();
    }

    private Optional<CustomerOrganization> findOrganizationInApplicationAndAssignToProject(final OrganizationsHolder organizationsHolder,
                                                                                           final String organizationName) {
        return findOrganizationByName(organizationsHolder.getOrganizationsInApplication(), organizationName)
                .map(organization -> addOrganizationToServiceDesk(organization, organizationsHolder.getServiceDeskId()));
    }

    /**
     * Returns the organization it was given so it can be used inside Optional.map by both the link
     * and the create path.
     */
    private CustomerOrganization addOrganizationToServiceDesk(final CustomerOrganization organization,
                                                              final int serviceDeskId) {
        OrganizationServiceDeskUpdateParameters params = getOrganizationServiceDeskUpdateParameters(organization, serviceDeskId);
        getOrganizationService().addOrganizationToServiceDesk(getLoggedInUser(), params);

        return organization;
    }

    private OrganizationServiceDeskUpdateParameters getOrganizationServiceDeskUpdateParameters(final CustomerOrganization organization,
                                                                                               final int serviceDeskId) {
        return getOrganizationService()
                .newOrganizationServiceDeskUpdateParametersBuilder()
                .organization(organization)
                .serviceDeskId(serviceDeskId)
                .build();
    }

    private Optional<CustomerOrganization> findOrganizationInProject(final OrganizationsHolder organizationsHolder,
                                                                     final String organizationName) {
        return findOrganizationByName(organizationsHolder.getOrganizationsForServiceDesk(), organizationName);
    }

    /**
     * Matching is an exact, case-sensitive String.equals on the name, and if several organizations
     * share a name the first in list order wins.
     */
    private Optional<CustomerOrganization> findOrganizationByName(final List<CustomerOrganization> organizations,
                                                                  final String organizationName) {
        return organizations
                .stream()
                .filter(organization -> organization.getName().equals(organizationName))
                .findFirst();
    }

    private ApplicationUser getLoggedInUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * The checked service exception is turned into ServiceDeskNotFoundException carrying the
     * project key.
     */
    private ServiceDesk getServiceDesk(final Project project) {
        try {
            return getServiceDeskManager().getServiceDeskForProject(project);
        } catch (ServiceDeskServiceException e) {
            throw new ServiceDeskNotFoundException(project.getKey());
        }
    }

    /**
     * The Service Desk components are fetched from ComponentAccessor at each call rather than held
     * in a field.
     */
    private ServiceDeskManager getServiceDeskManager() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(ServiceDeskManager.class);
    }

    private OrganizationService getOrganizationService() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(OrganizationService.class);
    }

    /**
     * Per-call cache bound to one service desk id; it is built fresh in each prepareOrganizations
     * call, so data is never shared between calls.
     */
    class OrganizationsHolder {
        @Getter
        private final Integer serviceDeskId;
        /**
         * A null list means it has not been loaded yet; once loaded it is reused for the rest of
         * the call.
         */
        private List<CustomerOrganization> organizationsInApplication;
        private List<CustomerOrganization> organizationsInServiceDesk;

        public OrganizationsHolder(final Integer serviceDeskId) {
            this.serviceDeskId = serviceDeskId;
        }

        List<CustomerOrganization> getOrganizationsInApplication() {
            if (organizationsInApplication == null) {
                // A null service desk id is passed for the application-wide list, while the other
                // getter passes the desk's own id.
                organizationsInApplication = getOrganizations(null);
            }
            return organizationsInApplication;
        }

        List<CustomerOrganization> getOrganizationsForServiceDesk() {
            if (organizationsInServiceDesk == null) {
                organizationsInServiceDesk = getOrganizations(serviceDeskId);
            }
            return organizationsInServiceDesk;
        }

        /**
         * Fetches every page, using the number already collected as the next start offset; with
         * 120 organizations and pages of 50 it asks at offsets 0, 50 and 100, getting 50, 50 and
         * 20.
         */
        private List<CustomerOrganization> getOrganizations(final Integer serviceDeskId) {
            List<CustomerOrganization> organizations = new ArrayList<>();
            PagedResponse<CustomerOrganization> pagedResponse;

            do {
                pagedResponse = getOrganizationsPagedResponse(serviceDeskId, organizations.size());
                organizations.addAll(pagedResponse.getResults());
            } while (pagedResponse.hasNextPage());

            return organizations;
        }

        private PagedResponse<CustomerOrganization> getOrganizationsPagedResponse(final Integer serviceDeskId,
                                                                                  final int start) {
            OrganizationsQuery organizationsQuery = getOrganizationsQuery(serviceDeskId, start);
            return getOrganizationService().getOrganizations(getLoggedInUser(), organizationsQuery);
        }

        private OrganizationsQuery getOrganizationsQuery(final Integer serviceDeskId,
                                                         final int start) {
            // Page size is fixed at 50 and the paging loop advances by the actual result count.
            return getOrganizationService()
                    .newOrganizationsQueryBuilder()
                    .serviceDeskId(serviceDeskId)
                    .pagedRequest(SimplePagedRequest.paged(start, 50))
                    .build();
        }
    }
}
