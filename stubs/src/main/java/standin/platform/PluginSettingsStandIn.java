// Stand-in for SAL's PluginSettingsFactory and its global PluginSettings: a JSON file in the Jira home.
package standin.platform;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The global settings: values are Strings, Lists of Strings or Maps of Strings (as SAL allows); every change is
 * written at once to the file given, which is read back at the next start.
 */
public final class PluginSettingsStandIn implements PluginSettingsFactory {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Path file;
    private final Map<String, Object> values = new TreeMap<>();
    private final PluginSettings globalSettings = this::get;

    public PluginSettingsStandIn(Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                values.putAll(JSON.readValue(file.toFile(), new TypeReference<Map<String, Object>>() { }));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read plug-in settings " + file, e);
            }
        }
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }

    /** @return the value stored under the key, or {@code null} */
    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * Stores a value as SAL's PluginSettings.put does (for the host, e.g. the upgrade tasks' build number, and tests).
     *
     * @param value a String, a List of Strings or a Map of Strings; {@code null} removes the key
     * @return the value stored before, or {@code null}
     */
    public synchronized Object put(String key, Object value) {
        if (value != null && !(value instanceof String || value instanceof List || value instanceof Map)) {
            throw new IllegalArgumentException("Plug-in settings hold Strings, Lists or Maps, not " + value.getClass());
        }
        Object previous = value == null ? values.remove(key) : values.put(key, value);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            JSON.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), values);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write plug-in settings " + file, e);
        }
        return previous;
    }
}
