// Stand-in for Jira's API type com.atlassian.jira.issue.fields.config.manager.FieldConfigManager: only the members the plug-in calls.
package com.atlassian.jira.issue.fields.config.manager;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface FieldConfigManager {

    FieldConfig getFieldConfig(Long configId);
}
