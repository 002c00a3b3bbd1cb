/*
 * Base for setters whose target field holds a single value. setValue checks the count and passes
 * the only value on to setSingleValue.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.copyproperty.exception.IllegalValuesCountException;

import java.util.List;

public abstract class SingleValuedFieldSetter implements FieldValueSetter {

	@Override
	public void setValue(final MutableIssue issue, final CustomField customField, final List<String> values,
			final boolean override) {
		// Two or more values raise IllegalValuesCountException. An empty list is not caught here,
		// and values.get(0) then throws IndexOutOfBoundsException.
		if (values.size() > 1) {
			throw new IllegalValuesCountException(customField.getId(), values);
		}
		setSingleValue(issue, customField, values.get(0), override);
	}

	abstract void setSingleValue(final MutableIssue issue, final CustomField customField, final String value,
			final boolean override);
}
