package com.raldefen.jira.plugins.admanager.upgrade.task.old;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collection;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the custom field configuration the old "ad-integration" plug-in kept in the global plugin settings,
 * one entry per custom field and field configuration: {@code <prefix>.<customFieldId>.<fieldConfigId>[.<groupKey>]}.
 */
@Deprecated
@UtilityClass
public class PluginSettingUtil {

    private static final String KEY_SEPARATOR = ".";
    private static final String VALUES_SEPARATOR = ",";

    /**
     * @return the single value stored for the custom field configuration, null when nothing is stored
     */
    public static String getGroupName(String prefix, Long customFieldId, Long fieldConfigId, String groupKey) {
        Object value = getValue(prefix, customFieldId, fieldConfigId, groupKey);
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .findFirst()
                    .map(String::valueOf)
                    .orElse(null);
        }
        return value != null ? String.valueOf(value) : null;
    }

    /**
     * @return the values stored for the custom field configuration (a list, or a comma separated string), null when
     * nothing is stored
     */
    public static String[] getGroupNames(String prefix, Long customFieldId, Long fieldConfigId, String groupKey) {
        Object value = getValue(prefix, customFieldId, fieldConfigId, groupKey);
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                    .map(String::valueOf)
                    .toArray(String[]::new);
        }
        return String.valueOf(value).split(VALUES_SEPARATOR, -1);
    }

    private static Object getValue(String prefix, Long customFieldId, Long fieldConfigId, String groupKey) {
        PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);
        if (pluginSettingsFactory == null) {
            return null;
        }
        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        return settings.get(getKey(prefix, customFieldId, fieldConfigId, groupKey));
    }

    private static String getKey(String prefix, Long customFieldId, Long fieldConfigId, String groupKey) {
        String key = prefix + KEY_SEPARATOR + customFieldId + KEY_SEPARATOR + fieldConfigId;
        return StringUtils.isEmpty(groupKey) ? key : key + KEY_SEPARATOR + groupKey;
    }
}
