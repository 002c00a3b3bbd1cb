// Stand-in for Jira's API type com.atlassian.jira.config.properties.APKeys: only the members the plug-in calls.
package com.atlassian.jira.config.properties;

/** Keys of Jira's application properties. */
public interface APKeys {

    /** The base URL of Jira, e.g. {@code http://localhost:2990/jira}. */
    String JIRA_BASEURL = "jira.baseurl";
}
