// Stand-in for Jira's ServiceManager: the configured (legacy) Jira services, by name.
package standin.platform;

import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Starts with no services; {@link #addService(String)} configures one (e.g. an old plug-in's service, for tests). */
public final class ServiceManagerStandIn implements ServiceManager {

    private final Map<String, Service> services = new ConcurrentHashMap<>();

    @Override
    public JiraServiceContainer getServiceWithName(String name) {
        return name == null ? null : services.get(name);
    }

    @Override
    public void removeServiceByName(String name) {
        if (name == null || services.remove(name) == null) {
            throw new IllegalArgumentException("No service with name '" + name + "' exists");
        }
    }

    /** Configures a service with this name. */
    public JiraServiceContainer addService(String name) {
        Service service = new Service(name);
        services.put(name, service);
        return service;
    }

    /** A configured service. */
    public record Service(String name) implements JiraServiceContainer {
    }
}
