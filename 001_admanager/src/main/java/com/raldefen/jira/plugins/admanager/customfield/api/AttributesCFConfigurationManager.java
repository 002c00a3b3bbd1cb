/*
 * Declares the lookup that turns a Jira field configuration into a CFConfiguration.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface AttributesCFConfigurationManager {
    CFConfiguration getConfiguration(FieldConfig fieldConfig);

}
