// Stand-in for SAL's API type com.atlassian.sal.api.pluginsettings.PluginSettingsFactory: only the members the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {

    /** @return the settings shared by all plug-ins (not tied to a project) */
    PluginSettings createGlobalSettings();
}
