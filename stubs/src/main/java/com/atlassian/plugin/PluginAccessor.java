// Stand-in for Atlassian Plugins' API type com.atlassian.plugin.PluginAccessor: only the members the plug-in calls.
package com.atlassian.plugin;

public interface PluginAccessor {

    /** @return the installed plug-in with this key, or {@code null} if there is none */
    Plugin getPlugin(String key);
}
