// Stand-in for Jira's API type com.atlassian.jira.issue.fields.config.FieldConfig: only the members the plug-in calls.
package com.atlassian.jira.issue.fields.config;

import com.atlassian.jira.issue.fields.CustomField;

public interface FieldConfig {

    Long getId();

    CustomField getCustomField();
}
