// Stand-in for Jira's API type com.atlassian.jira.issue.fields.config.FieldConfigScheme: a custom field context.
package com.atlassian.jira.issue.fields.config;

public interface FieldConfigScheme {

    Long getId();

    String getName();

    FieldConfig getOneAndOnlyConfig();
}
