// Stand-in for Jira's API type com.atlassian.jira.util.BuildUtilsInfo: only the members the plug-in calls.
package com.atlassian.jira.util;

/** Version information of the running Jira. */
public interface BuildUtilsInfo {

    String getVersion();

    int getApplicationBuildNumber();
}
