// Stand-in for Jira's web layer: Jetty on 127.0.0.1 serving the plug-in's REST, web action and servlet-filter modules.
package standin.web;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.logging.Logger;

import org.eclipse.jetty.ee11.servlet.FilterHolder;
import org.eclipse.jetty.ee11.servlet.ServletContextHandler;
import org.eclipse.jetty.ee11.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.servlet.ServletContainer;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import standin.data.Search;

/**
 * Jetty bound at construction (so the port is known before the plug-in starts), serving after {@link #start}:
 * HTTP Basic authentication ({@link BasicAuthFilter}) on everything; each {@code <servlet-filter>} on its URL
 * patterns; each {@code <rest>} module with Jersey at {@code /rest<path>/<version>/*}, holding instances of the
 * plug-in's {@code @Path} and {@code @Provider} classes created by the plug-in's Spring context, with Jackson
 * JSON; the {@code <webwork1>} actions ({@link WebActionServlet}) at {@code *.jspa}; Jira's user hover page
 * ({@link UserHoverServlet}) and issue search REST ({@link SearchServlet}).
 */
public final class WebServer implements AutoCloseable {

    /**
     * Jersey warns that a resource registered as an instance "does not implement any provider interfaces" (it is
     * not meant to): those warnings about the plug-in's {@code @Path} classes are dropped, all others kept.
     */
    private static final Logger JERSEY_PROVIDERS = Logger.getLogger("org.glassfish.jersey.internal.inject.Providers");
    private static final Set<String> RESOURCE_CLASSES = ConcurrentHashMap.newKeySet();

    static {
        JERSEY_PROVIDERS.setFilter(log -> log.getMessage() == null || !log.getMessage().contains("does not implement any provider")
                || RESOURCE_CLASSES.stream().noneMatch(name -> log.getMessage().contains("provider " + name + " registered")));
    }

    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final String contextPath;

    /** Binds 127.0.0.1 at the port (0: a free port). */
    public WebServer(int port, String contextPath) throws Exception {
        this.contextPath = contextPath;
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
    }

    public int getPort() {
        return connector.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + contextPath;
    }

    /**
     * @param pluginPackage the plug-in's base package, where REST resources and providers are looked for (unless the
     *                      {@code <rest>} module names its {@code <package>}s)
     * @param services      the host's services by type
     * @param passwordCheck checks a user name and password
     */
    public void start(PluginDescriptor descriptor, String pluginPackage, AutowireCapableBeanFactory beanFactory,
            Function<Class<?>, Object> services, BiPredicate<String, String> passwordCheck, RequestVariables requestVariables)
            throws Exception {
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath(contextPath);
        UserManager userManager = (UserManager) services.apply(UserManager.class);
        handler.addFilter(new FilterHolder(new BasicAuthFilter(passwordCheck, userManager,
                (JiraAuthenticationContext) services.apply(JiraAuthenticationContext.class), requestVariables)),
                "/*", EnumSet.of(DispatcherType.REQUEST));
        for (PluginDescriptor.ServletFilterModule module : descriptor.getServletFilters()) {
            FilterHolder holder = new FilterHolder((Filter) beanFactory.createBean(Class.forName(module.className())));
            holder.setName(module.key());
            for (String pattern : module.urlPatterns()) {
                handler.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (PluginDescriptor.RestModule rest : descriptor.getRestModules()) {
            ResourceConfig config = new ResourceConfig()
                    .register(JacksonFeature.class)
                    .property(ServerProperties.WADL_FEATURE_DISABLE, true);
            List<String> packages = rest.packages().isEmpty() ? List.of(pluginPackage) : rest.packages();
            for (Class<?> type : restClasses(packages)) {
                if (type.isAnnotationPresent(Path.class)) {
                    RESOURCE_CLASSES.add(type.getName());
                }
                config.register(beanFactory.createBean(type));
            }
            // after the plug-in's own filters, so that their answers come first
            config.register(new LoginRequired((JiraAuthenticationContext) services.apply(JiraAuthenticationContext.class)),
                    Priorities.USER + 1);
            handler.addServlet(new ServletHolder(rest.key(), new ServletContainer(config)),
                    "/rest" + rest.path() + "/" + rest.version() + "/*");
        }
        handler.addServlet(new ServletHolder("webwork", new WebActionServlet(descriptor.getWebActions(), beanFactory, services)),
                "*.jspa");
        handler.addServlet(new ServletHolder("user-hover", new UserHoverServlet(userManager)), "/secure/ViewUserHover.jspa");
        handler.addServlet(new ServletHolder("search", new SearchServlet((Search) services.apply(SearchService.class),
                (JiraAuthenticationContext) services.apply(JiraAuthenticationContext.class))), "/rest/api/2/search");
        server.setHandler(handler);
        server.start();
    }

    /** @return the concrete classes annotated {@code @Path} or {@code @Provider} in the packages */
    /** Atlassian REST: a resource answers only a logged-in user unless it is {@code @AnonymousAllowed} (none is). */
    private record LoginRequired(JiraAuthenticationContext authenticationContext) implements ContainerRequestFilter {

        @Override
        public void filter(ContainerRequestContext request) {
            if (!authenticationContext.isLoggedInUser()) {
                request.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                        .entity("Client must be authenticated to access this resource.").build());
            }
        }
    }

    private static List<Class<?>> restClasses(List<String> packages) throws ClassNotFoundException {
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        List<Class<?>> classes = new ArrayList<>();
        for (String pkg : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                classes.add(Class.forName(candidate.getBeanClassName()));
            }
        }
        return classes;
    }

    @Override
    public void close() throws Exception {
        server.stop();
        connector.close();
    }
}
