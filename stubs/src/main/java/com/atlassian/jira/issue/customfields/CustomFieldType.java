// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.CustomFieldType: only the members the plug-in calls.
// T is the type of the field's value on an issue, S the type of a single element of that value.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType<T, S> {

    /** The complete module key, e.g. "com.atlassian.jira.plugin.system.customfieldtypes:textfield". */
    String getKey();

    String getName();
}
