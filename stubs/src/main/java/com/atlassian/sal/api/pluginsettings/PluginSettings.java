// Stand-in for SAL's API type com.atlassian.sal.api.pluginsettings.PluginSettings: only the members the plug-in calls.
package com.atlassian.sal.api.pluginsettings;

/** Stored plug-in settings: a String, a List of Strings or a Map of Strings per key. */
public interface PluginSettings {

    /** @return the value stored under the key, or {@code null} */
    Object get(String key);
}
