// Stand-in for Jira's API type com.atlassian.jira.config.util.JiraHome: only the members the plug-in calls.
package com.atlassian.jira.config.util;

import java.io.File;

/** Jira's home directory (shared and local are the same in a single node). */
public interface JiraHome {

    /** @return the path of the (shared) home directory */
    String getHomePath();

    /** @return the path of the node's local home directory, which holds {@code dbconfig.xml} */
    String getLocalHomePath();

    /** @return the {@code export} directory in the home */
    File getExportDirectory();
}
