// Stand-in for Jira's ApplicationProperties: the stored settings of the instance, backed by Jira's defaults.
package standin.data;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Short and long (text) values share one store, as far as the plug-in can tell they do in Jira. */
public final class AppProperties implements ApplicationProperties {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String> defaults;

    AppProperties(Map<String, String> values, Map<String, String> defaults) {
        this.values.putAll(values);
        this.defaults = Map.copyOf(defaults);
    }

    @Override
    public String getString(String key) {
        return key == null ? null : values.get(key);
    }

    @Override
    public String getText(String key) {
        return getString(key);
    }

    @Override
    public String getDefaultBackedString(String key) {
        String value = getString(key);
        return value != null || key == null ? value : defaults.get(key);
    }

    /** Stores the value; {@code null} removes it (the default applies again). */
    public void setString(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setText(String key, String value) {
        setString(key, value);
    }
}
