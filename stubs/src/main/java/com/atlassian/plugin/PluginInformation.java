// Stand-in for Atlassian Plugins' API type com.atlassian.plugin.PluginInformation: only the members the plug-in calls.
package com.atlassian.plugin;

public interface PluginInformation {

    String getVersion();
}
