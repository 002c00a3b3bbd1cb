// Stand-in for Jira's platform services (cache, events, scheduler, velocity, i18n, SAL, UPM, plug-ins, home, audit): creates and holds them.
package standin.platform;

import com.atlassian.audit.api.AuditSearchService;
import com.atlassian.cache.CacheManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.VelocityParamFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.VelocityManager;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The platform part of the host: one instance per service interface (so that a bean container finds exactly one
 * per type). The plug-in itself (name and version from its {@code atlassian-plugin.xml} on the class path) and Jira
 * Service Management are installed in the {@link PluginAccessorStandIn}.
 */
public final class PlatformServices {

    /** The key of the plug-in the host loads. */
    public static final String PLUGIN_KEY = "com.raldefen.jira.plugins.ad-integration-manager";
    /** The version of Jira the stand-in answers with. */
    public static final String JIRA_VERSION = "10.3.0";

    private final CacheManagerStandIn cacheManager = new CacheManagerStandIn();
    private final EventPublisherStandIn eventPublisher = new EventPublisherStandIn();
    private final SchedulerServiceStandIn scheduler = new SchedulerServiceStandIn();
    private final I18nResolverStandIn i18nResolver;
    private final VelocityStandIn velocity;
    private final PluginLicenseManagerStandIn licenseManager = new PluginLicenseManagerStandIn(PLUGIN_KEY);
    private final PluginSettingsStandIn pluginSettings;
    private final PluginAccessorStandIn pluginAccessor = new PluginAccessorStandIn();
    private final JiraHomeStandIn jiraHome;
    private final ServiceManagerStandIn serviceManager = new ServiceManagerStandIn();
    private final XsrfTokenGeneratorStandIn xsrfTokenGenerator = new XsrfTokenGeneratorStandIn();
    private final AuditSearchServiceStandIn auditSearchService = new AuditSearchServiceStandIn();
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    /**
     * @param jiraHome             the Jira home (plug-in settings are kept in {@code plugin-settings.json} there)
     * @param i18nResourceBaseName the plug-in's i18n resource, e.g. {@code i18n/admanager}
     */
    public PlatformServices(Path jiraHome, String i18nResourceBaseName) {
        this.jiraHome = new JiraHomeStandIn(jiraHome);
        this.pluginSettings = new PluginSettingsStandIn(jiraHome.resolve("plugin-settings.json"));
        this.i18nResolver = new I18nResolverStandIn(i18nResourceBaseName);
        this.velocity = new VelocityStandIn(i18nResolver);
        installOwnPlugin();
        pluginAccessor.addPlugin("com.atlassian.servicedesk", "Jira Service Management", JIRA_VERSION);

        services.put(CacheManager.class, cacheManager);
        services.put(EventPublisher.class, eventPublisher);
        services.put(SchedulerService.class, scheduler);
        services.put(VelocityTemplatingEngine.class, velocity);
        services.put(VelocityManager.class, (VelocityManager) velocity::getEncodedBody);
        services.put(VelocityParamFactory.class, (VelocityParamFactory) velocity::getDefaultVelocityParams);
        services.put(I18nResolver.class, i18nResolver);
        services.put(PluginLicenseManager.class, licenseManager);
        services.put(PluginSettingsFactory.class, pluginSettings);
        services.put(PluginAccessor.class, pluginAccessor);
        services.put(JiraHome.class, this.jiraHome);
        // The Jira version and build number always come from the fixed JIRA_VERSION, not from a
        // running Jira. 10.3.0 gives 10 * 1,000,000 + 3 * 10,000 + 0 * 100 = 10030000.
        services.put(BuildUtilsInfo.class, new BuildInfo(JIRA_VERSION));
        services.put(DateTimeFormatterFactory.class, new DateTimeFormatterFactoryStandIn());
        services.put(ServiceManager.class, serviceManager);
        services.put(ManagedConfigurationItemService.class, new ManagedConfigurationItemService() { });
        services.put(XsrfTokenGenerator.class, xsrfTokenGenerator);
        services.put(AuditSearchService.class, auditSearchService);
    }

    /** @return API interface -> implementation, one entry per service */
    public Map<Class<?>, Object> services() {
        return Collections.unmodifiableMap(services);
    }

    public CacheManagerStandIn getCacheManager() {
        return cacheManager;
    }

    public EventPublisherStandIn getEventPublisher() {
        return eventPublisher;
    }

    public SchedulerServiceStandIn getScheduler() {
        return scheduler;
    }

    public VelocityStandIn getVelocity() {
        return velocity;
    }

    public I18nResolverStandIn getI18nResolver() {
        return i18nResolver;
    }

    public PluginLicenseManagerStandIn getLicenseManager() {
        return licenseManager;
    }

    public PluginSettingsStandIn getPluginSettings() {
        return pluginSettings;
    }

    public PluginAccessorStandIn getPluginAccessor() {
        return pluginAccessor;
    }

    public JiraHomeStandIn getJiraHome() {
        return jiraHome;
    }

    public ServiceManagerStandIn getServiceManager() {
        return serviceManager;
    }

    public XsrfTokenGeneratorStandIn getXsrfTokenGenerator() {
        return xsrfTokenGenerator;
    }

    public AuditSearchServiceStandIn getAuditSearchService() {
        return auditSearchService;
    }

    /** Stops the scheduler's threads. */
    public void close() {
        scheduler.close();
    }

    /** Installs the plug-in with the name and version of its descriptor (the key as name if there is none). */
    private void installOwnPlugin() {
        String name = PLUGIN_KEY;
        String version = "";
        try (InputStream in = PlatformServices.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
                name = root.getAttribute("name").isBlank() ? name : root.getAttribute("name");
                NodeList info = root.getElementsByTagName("plugin-info");
                NodeList versions = info.getLength() == 0 ? null
                        : ((Element) info.item(0)).getElementsByTagName("version");
                version = versions == null || versions.getLength() == 0 ? version
                        : versions.item(0).getTextContent().trim();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor atlassian-plugin.xml", e);
        }
        pluginAccessor.addPlugin(PLUGIN_KEY, name, version);
    }

    /** Jira's version; the build number as Jira forms it, e.g. 10.3.0 -> 10030000. */
    private record BuildInfo(String version) implements BuildUtilsInfo {

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public int getApplicationBuildNumber() {
            String[] parts = version.split("\\.");
            return Integer.parseInt(parts[0]) * 1_000_000 + Integer.parseInt(parts[1]) * 10_000
                    + Integer.parseInt(parts[2]) * 100;
        }
    }
}
