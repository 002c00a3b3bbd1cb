// Stand-in for Atlassian Plugins' PluginAccessor service: the installed plug-ins, by key.
package standin.platform;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows the plug-ins added with {@link #addPlugin} (the host adds the plug-in itself and Jira Service Management;
 * tests may add others, e.g. an old plug-in to migrate from). {@link Plugin#disable()} keeps a plug-in installed
 * but disabled.
 */
public final class PluginAccessorStandIn implements PluginAccessor {

    private final Map<String, InstalledPlugin> plugins = new ConcurrentHashMap<>();

    @Override
    public Plugin getPlugin(String key) {
        return key == null ? null : plugins.get(key);
    }

    /** Installs (or replaces) an enabled plug-in. */
    public Plugin addPlugin(String key, String name, String version) {
        InstalledPlugin plugin = new InstalledPlugin(Objects.requireNonNull(key, "key"), name, version);
        plugins.put(key, plugin);
        return plugin;
    }

    /** Uninstalls a plug-in. */
    public void removePlugin(String key) {
        plugins.remove(key);
    }

    /** @return whether the plug-in is installed and not disabled */
    public boolean isPluginEnabled(String key) {
        InstalledPlugin plugin = plugins.get(key);
        return plugin != null && plugin.enabled;
    }

    private static final class InstalledPlugin implements Plugin, PluginInformation {

        private final String key;
        private final String name;
        private final String version;
        private volatile boolean enabled = true;

        InstalledPlugin(String key, String name, String version) {
            this.key = key;
            this.name = name;
            this.version = version;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return this;
        }

        @Override
        public void disable() {
            enabled = false;
        }

        @Override
        public String getVersion() {
            return version;
        }

        @Override
        public String toString() {
            return "Plugin[" + key + " " + version + (enabled ? "" : ", disabled") + "]";
        }
    }
}
