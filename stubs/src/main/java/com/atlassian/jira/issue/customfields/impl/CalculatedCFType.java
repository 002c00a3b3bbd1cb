// Stand-in for Jira's API type com.atlassian.jira.issue.customfields.impl.CalculatedCFType: the base of custom field types
// whose value is computed from the issue (never stored); only the members the plug-in overrides or calls.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;

import java.util.List;

public abstract class CalculatedCFType<T, S> extends AbstractCustomFieldType<T, S> {

    /** The computed value of the field for the issue. */
    public abstract T getValueFromIssue(CustomField field, Issue issue);

    public abstract T getValueFromCustomFieldParams(CustomFieldParams parameters) throws FieldValidationException;

    public abstract S getSingularObjectFromString(String string) throws FieldValidationException;

    public abstract String getStringFromSingularObject(S singularObject);

    public abstract String getChangelogValue(CustomField field, T value);

    public abstract boolean valuesEqual(T v1, T v2);

    /** The configuration items shown on the field's context configuration page. */
    public abstract List<FieldConfigItemType> getConfigurationItemTypes();
}
