// Stand-in for Jira's API type com.atlassian.jira.issue.fields.CustomField: only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;

import java.util.List;

public interface CustomField {

    /** "customfield_" followed by the numeric id. */
    String getId();

    Long getIdAsLong();

    String getName();

    /** The name used for the field in change history items. */
    String getFieldName();

    String getNameKey();

    CustomFieldType<?, ?> getCustomFieldType();

    /** The configuration (context) of the field that applies to the issue, or null. */
    FieldConfig getRelevantConfig(Issue issue);

    List<FieldConfigScheme> getConfigurationSchemes();

    /** Stores the value of the field for the issue. */
    void createValue(Issue issue, Object value);
}
