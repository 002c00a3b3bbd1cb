// Stand-in for Jira's API type com.atlassian.jira.config.properties.ApplicationProperties: only the members the plug-in calls.
package com.atlassian.jira.config.properties;

/** Jira's application properties (settings): stored values, backed by defaults. */
public interface ApplicationProperties {

    /** @return the stored short value, or {@code null} */
    String getString(String key);

    /** @return the stored long text value, or {@code null} */
    String getText(String key);

    /** @return the stored value, else Jira's default value for the key, or {@code null} */
    String getDefaultBackedString(String key);
}
