// Stand-in for Jira Service Management's ServiceDeskManager and OrganizationService: service desks of projects and
// customer organizations, in memory.
package standin.data;

import com.atlassian.jira.project.Project;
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
import com.atlassian.servicedesk.api.util.paging.PagedResponseImpl;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Organizations have unique names (ignoring case); a listing is sorted by name and paged. */
public final class ServiceDesks implements ServiceDeskManager, OrganizationService {

    private final Map<Long, ServiceDeskImpl> deskByProject = new ConcurrentHashMap<>();
    private final Map<Integer, OrganizationImpl> organizations = new ConcurrentSkipListMap<>();
    private final AtomicInteger organizationIds = new AtomicInteger(1);

    // ---- host calls ----

    /** Makes the project a service desk with this id. */
    public void addServiceDesk(int serviceDeskId, long projectId) {
        deskByProject.put(projectId, new ServiceDeskImpl(serviceDeskId, projectId));
    }

    public OrganizationImpl addOrganization(int id, String name, Collection<Integer> serviceDeskIds) {
        OrganizationImpl organization = new OrganizationImpl(id, name, ConcurrentHashMap.newKeySet());
        organization.serviceDeskIds().addAll(serviceDeskIds);
        organizations.put(id, organization);
        organizationIds.accumulateAndGet(id + 1, Math::max);
        return organization;
    }

    public OrganizationImpl getOrganization(String name) {
        return organizations.values().stream().filter(o -> o.name().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    // ---- ServiceDeskManager ----

    @Override
    public ServiceDesk getServiceDeskForProject(Project project) throws ServiceDeskServiceException {
        ServiceDeskImpl desk = project == null ? null : deskByProject.get(project.getId());
        if (desk == null) {
            throw new ServiceDeskServiceException("The project " + (project == null ? null : project.getKey())
                    + " is not a service desk");
        }
        return desk;
    }

    // ---- OrganizationService ----

    @Override
    public synchronized CustomerOrganization createOrganization(ApplicationUser user, CreateOrganizationParameters parameters)
            throws ServiceDeskServiceException {
        // Apart from a missing user, the user is not checked here, whereas Jira Service Management
        // also checks that the user may create organizations.
        if (user == null) {
            throw new ServiceDeskServiceException("You must be logged in to create an organization");
        }
        String name = parameters.getName() == null ? "" : parameters.getName().trim();
        if (name.isEmpty()) {
            throw new ServiceDeskServiceException("The organization name must not be empty");
        }
        if (getOrganization(name) != null) {
            throw new ServiceDeskServiceException("An organization with the name " + name + " already exists");
        }
        return addOrganization(organizationIds.get(), name, List.of());
    }

    /** Adds the organization to the service desk; an unknown organization or desk changes nothing. */
    @Override
    public void addOrganizationToServiceDesk(ApplicationUser user, OrganizationServiceDeskUpdateParameters parameters) {
        OrganizationImpl organization = parameters.getOrganization() instanceof OrganizationImpl given
                ? organizations.get(given.id()) : null;
        Integer deskId = parameters.getServiceDeskId();
        if (organization != null && deskId != null && deskByProject.values().stream().anyMatch(d -> d.id() == deskId)) {
            organization.serviceDeskIds().add(deskId);
        }
    }

    @Override
    public PagedResponse<CustomerOrganization> getOrganizations(ApplicationUser user, OrganizationsQuery query) {
        // The user argument is ignored, so every organization that passes the desk filter is
        // listed, whereas Jira Service Management lists only the organizations the user may see.
        List<CustomerOrganization> all = organizations.values().stream()
                .filter(o -> query.getServiceDeskId() == null || o.serviceDeskIds().contains(query.getServiceDeskId()))
                .sorted(Comparator.comparing((OrganizationImpl o) -> o.name().toLowerCase()).thenComparing(OrganizationImpl::id))
                .map(CustomerOrganization.class::cast)
                .toList();
        int start = Math.min(Math.max(0, query.getPagedRequest().getStart()), all.size());
        int end = (int) Math.min((long) start + Math.max(0, query.getPagedRequest().getLimit()), all.size());
        return new PagedResponseImpl<>(all.subList(start, end), end < all.size());
    }

    record ServiceDeskImpl(int id, long projectId) implements ServiceDesk {

        @Override
        public int getId() {
            return id;
        }
    }

    /** An organization and the service desks it belongs to. */
    public record OrganizationImpl(int id, String name, Set<Integer> serviceDeskIds) implements CustomerOrganization {

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OrganizationImpl other && id == other.id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
