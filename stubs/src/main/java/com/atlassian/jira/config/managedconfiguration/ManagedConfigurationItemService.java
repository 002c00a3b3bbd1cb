// Stand-in for Jira's API type com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService: only the members the plug-in calls.
package com.atlassian.jira.config.managedconfiguration;

/** Tells which configuration items (e.g. custom fields) are locked by an app; the plug-in passes it to its base action. */
public interface ManagedConfigurationItemService {
}
