/*
 * Copies values into a single-line text or text area field.
 * UserAttributeValuesCollector.joinValues combines all the values into one string, so this setter
 * accepts more than one value. The result is set on the issue and stored, overwriting existing
 * text whatever the override flag says.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TextFieldValueSetter implements FieldValueSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(TextFieldValueSetter.class);

	@Override
	public void setValue(final MutableIssue issue, final CustomField customField, final List<String> values,
			final boolean override) {
		final String value = UserAttributeValuesCollector.joinValues(values);
		log.debug("[Post Function] Copy Property: Setting value (text field): {}.", value);
		// Unlike the option and user setters, there is no empty check here, so the field is
		// written on every call.
		issue.setCustomFieldValue(customField, value);
		customField.createValue(issue, value);
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isGenericTextType(customField)
				|| CustomFieldUtils.isTextAreaType(customField);
	}
}
