/*
 * Contract for writing copied string values into an issue field: isForCustomField says whether an
 * implementation handles a field, and setValue applies the values.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.List;

public interface FieldValueSetter {

	void setValue(MutableIssue issue, CustomField customField, List<String> values, boolean override);

	boolean isForCustomField(final CustomField customField);
}
