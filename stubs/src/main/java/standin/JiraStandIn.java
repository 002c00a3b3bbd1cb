// Stand-in for Jira itself: starts the host (home, database, LDAP, services), loads the plug-in as Jira does and serves it over HTTP.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.ofbiz.DefaultOfBizConnectionFactory;
import com.atlassian.jira.web.HttpServletVariables;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.ao.RawEntity;

import org.ofbiz.core.entity.config.DatasourceInfo;
import org.ofbiz.core.entity.config.JdbcDatasourceInfo;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.ao.H2ActiveObjects;
import standin.data.DataServices;
import standin.platform.AnalyticsStandIn;
import standin.platform.LdapStandIn;
import standin.platform.PlatformServices;
import standin.platform.PluginSettingsStandIn;
import standin.web.PluginDescriptor;
import standin.web.RequestVariables;
import standin.web.WebServer;

/**
 * The start, in Jira's order: the Jira home with its {@code dbconfig.xml} (H2); the LDAP stand-in; the platform and
 * data services; Active Objects with the tables of the descriptor's {@code <ao>} entities; a Spring context holding
 * the host's services and the plug-in's scanned components ({@link ComponentAccessor} answers from the same); the
 * plug-in's modules Jira calls directly ({@link Modules}); the plug-in's upgrade tasks, {@link PluginEnabledEvent} and
 * {@link LifecycleAware#onStart()}; then the web server.
 */
public final class JiraStandIn implements AutoCloseable {

    /** The package the plug-in's components live in (the spring scanner scans the whole plug-in). */
    public static final String PLUGIN_PACKAGE = "com.raldefen.jira.plugins.admanager";

    private static final String DRIVER = "org.h2.Driver";
    private static final String AO_TABLE_PREFIX = "AO_9BFD01_";

    /**
     * @param httpPort    0: a free port
     * @param ldapPort    0: a free port
     * @param contextPath e.g. {@code /jira}
     */
    public record Settings(Path jiraHome, int httpPort, int ldapPort, String contextPath) {

        /** @return settings for a test: the home, free ports, context {@code /jira} */
        public static Settings of(Path jiraHome) {
            return new Settings(jiraHome, 0, 0, "/jira");
        }
    }

    private final List<AutoCloseable> resources = new ArrayList<>();
    private PluginDescriptor descriptor;
    private LdapStandIn ldap;
    private PlatformServices platform;
    private DataServices data;
    private AnnotationConfigApplicationContext context;
    private WebServer web;
    private Modules modules;
    private final Map<Class<?>, Object> hostServices = new LinkedHashMap<>();

    private JiraStandIn() {
    }

    public static JiraStandIn start(Settings settings) throws Exception {
        JiraStandIn jira = new JiraStandIn();
        try {
            jira.run(settings);
            return jira;
        } catch (Exception | Error e) {
            jira.close();
            throw e;
        }
    }

    private void run(Settings settings) throws Exception {
        Path home = settings.jiraHome().toAbsolutePath();
        Files.createDirectories(home);
        // the host closes the database itself (after the plug-in's onStop), not H2 at JVM exit
        String jdbcUrl = "jdbc:h2:file:" + home.resolve("database").resolve("h2db") + ";DB_CLOSE_ON_EXIT=FALSE";
        writeDbConfig(home, jdbcUrl);
        descriptor = PluginDescriptor.load(JiraStandIn.class.getClassLoader());

        ldap = LdapStandIn.start(settings.ldapPort());
        resources.add(ldap);
        resources.add(new AnalyticsStandIn());
        platform = new PlatformServices(home, descriptor.getI18nLocation());
        resources.add(platform::close);
        data = new DataServices(DataServices.loadSeed(), platform.services(), ldap.getUrl());
        hostServices.putAll(platform.services());
        hostServices.putAll(data.services());

        H2ActiveObjects activeObjects = new H2ActiveObjects(jdbcUrl, "sa", "", AO_TABLE_PREFIX);
        resources.add(activeObjects);
        DefaultOfBizConnectionFactory.getInstance().setDatasourceInfo(new DatasourceInfo(new JdbcDatasourceInfo(jdbcUrl, DRIVER)));
        activeObjects.createTables(aoEntities());
        hostServices.put(ActiveObjects.class, activeObjects);
        RequestVariables requestVariables = new RequestVariables();
        hostServices.put(HttpServletVariables.class, requestVariables);

        web = new WebServer(settings.httpPort(), settings.contextPath());
        data.setBaseUrl(web.getBaseUrl());

        ComponentAccessor.initialiseWorker(this::component);
        resources.add(() -> ComponentAccessor.initialiseWorker(null));
        context = new AnnotationConfigApplicationContext();
        Map<Object, Boolean> registered = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, Object> service : hostServices.entrySet()) {
            if (registered.put(service.getValue(), Boolean.TRUE) == null) {
                context.getBeanFactory().registerSingleton("host:" + service.getKey().getName(), service.getValue());
            }
        }
        context.scan(PLUGIN_PACKAGE);
        context.refresh();
        resources.add(context::close);
        modules = new Modules(descriptor, context.getAutowireCapableBeanFactory(), data, platform.getVelocity());

        runUpgradeTasks();
        getBean(EventPublisher.class).publish(new PluginEnabledEvent(getBean(PluginAccessor.class).getPlugin(descriptor.getKey())));
        Collection<LifecycleAware> lifecycleAware = context.getBeansOfType(LifecycleAware.class).values();
        lifecycleAware.forEach(LifecycleAware::onStart);
        resources.add(() -> lifecycleAware.forEach(LifecycleAware::onStop));

        web.start(descriptor, PLUGIN_PACKAGE, context.getAutowireCapableBeanFactory(), this::component,
                data::checkPassword, requestVariables);
    }

    /** Writes Jira's {@code dbconfig.xml}: the H2 database in the home. */
    private static void writeDbConfig(Path home, String jdbcUrl) throws IOException {
        Files.writeString(home.resolve("dbconfig.xml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <jira-database-config>
                  <name>defaultDS</name>
                  <delegator-name>default</delegator-name>
                  <database-type>h2</database-type>
                  <schema-name>PUBLIC</schema-name>
                  <jdbc-datasource>
                    <url>%s</url>
                    <driver-class>%s</driver-class>
                    <username>sa</username>
                    <password></password>
                  </jdbc-datasource>
                </jira-database-config>
                """.formatted(jdbcUrl, DRIVER), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private List<Class<? extends RawEntity<?>>> aoEntities() throws ClassNotFoundException {
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String name : descriptor.getAoEntities()) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(name));
        }
        return entities;
    }

    /**
     * As SAL: the plug-in's upgrade tasks in build number order, each whose number is above the data build number
     * stored in the plug-in settings ({@code <pluginKey>:build}), storing each task's number after it ran. Public so
     * that a test can run them again on data it prepared, as SAL does when the plug-in is enabled again.
     */
    public void runUpgradeTasks() throws Exception {
        PluginSettingsStandIn settings = (PluginSettingsStandIn) getBean(PluginSettingsFactory.class);
        String buildKey = descriptor.getKey() + ":build";
        List<PluginUpgradeTask> tasks = context.getBeansOfType(PluginUpgradeTask.class).values().stream()
                .filter(task -> descriptor.getKey().equals(task.getPluginKey()))
                .sorted(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber))
                .toList();
        for (PluginUpgradeTask task : tasks) {
            Object stored = settings.get(buildKey);
            int dataBuild = stored == null ? 0 : Integer.parseInt(stored.toString());
            if (task.getBuildNumber() <= dataBuild) {
                continue;
            }
            System.getLogger(JiraStandIn.class.getName()).log(System.Logger.Level.INFO, "Running upgrade task "
                    + task.getBuildNumber() + ": " + task.getShortDescription());
            Collection<Message> errors = task.doUpgrade();
            if (errors != null && !errors.isEmpty()) {
                throw new IllegalStateException("Upgrade task " + task.getBuildNumber() + " (" + task.getShortDescription()
                        + ") failed: " + errors);
            }
            settings.put(buildKey, String.valueOf(task.getBuildNumber()));
        }
    }

    /** The host's registry: the host services by type, else the plug-in's single bean of the type, else {@code null}. */
    private <T> T component(Class<T> type) {
        Object service = hostServices.get(type);
        if (service != null || !context.isActive()) {
            return type.cast(service);
        }
        try {
            return context.getBeanFactory().getBeanProvider(type).getIfAvailable();
        } catch (NoUniqueBeanDefinitionException e) {
            return null;
        }
    }

    public String getBaseUrl() {
        return web.getBaseUrl();
    }

    public PlatformServices getPlatform() {
        return platform;
    }

    public DataServices getData() {
        return data;
    }

    public LdapStandIn getLdap() {
        return ldap;
    }

    /** The plug-in's modules Jira calls without an HTTP request: custom field type, web panels, workflow, JQL functions. */
    public Modules getModules() {
        return modules;
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /** @return the host service or plug-in bean of the type */
    public <T> T getBean(Class<T> type) {
        T bean = component(type);
        if (bean == null) {
            throw new IllegalStateException("No host service or plug-in bean of type " + type.getName());
        }
        return bean;
    }

    /** Stops the web server, then everything else started, in reverse order. */
    @Override
    public void close() {
        RuntimeException failure = null;
        if (web != null) {
            resources.add(web);
            web = null;
        }
        for (int i = resources.size() - 1; i >= 0; i--) {
            try {
                resources.get(i).close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = new IllegalStateException("Stopping the Jira stand-in failed", e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        resources.clear();
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Starts the stand-in. System properties: {@code jira.home} (default {@code target/jira-home}), {@code http.port}
     * (default 2990), {@code ldap.port} (default 10389).
     */
    public static void main(String[] args) throws Exception {
        Settings settings = new Settings(Path.of(System.getProperty("jira.home", "target/jira-home")),
                Integer.getInteger("http.port", 2990), Integer.getInteger("ldap.port", 10389), "/jira");
        JiraStandIn jira = start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(jira::close, "jira-stand-in-stop"));
        System.out.println("Jira stand-in started: " + jira.getBaseUrl() + " (home " + settings.jiraHome().toAbsolutePath() + ")");
        System.out.println("  log in with HTTP Basic: admin/admin (administrator), user/user (not an administrator)");
        System.out.println("  LDAP stand-in: " + jira.ldap.getUrl() + "  bind DN: " + jira.ldap.getBindDn()
                + "  password: " + jira.ldap.getBindPassword());
        System.out.println("  Ctrl+C stops it");
    }
}
