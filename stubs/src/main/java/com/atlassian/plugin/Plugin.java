// Stand-in for Atlassian Plugins' API type com.atlassian.plugin.Plugin: only the members the plug-in calls.
package com.atlassian.plugin;

public interface Plugin {

    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    /** Disables the plug-in in the host. */
    void disable();
}
