/*
 * Copies one value into a single select field by looking up the matching option through
 * OptionsUtils. A found option is set on the issue and stored; if no option matches, the field is
 * left unchanged and only a debug line is logged. The base class rejects more than one value.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.copyproperty.OptionsUtils;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;

import org.springframework.stereotype.Component;

@Component
public class SelectFieldValueSetter extends SingleValuedFieldSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(SelectFieldValueSetter.class);

	@Override
	void setSingleValue(final MutableIssue issue, final CustomField customField, final String value,
			final boolean override) {
		// The override flag has no effect here, so a matching option always replaces the current
		// selection.
		OptionalConsumer.of(OptionsUtils.getOptionForIssue(customField, issue, value))
				.ifPresent(option -> setAndCreateValue(customField, issue, option))
				.ifNotPresent(() -> log.debug("[Post Function] Copy Property: Option not found for: {}.", value));
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isSelectType(customField);
	}

	/**
	 * Sets the in-memory issue value first, then createValue stores the same option for the issue.
	 */
	private void setAndCreateValue(final CustomField customField, final MutableIssue issue, final Option option) {
		log.debug("[Post Function] Copy Property: Setting value (select field): {}.", option);
		issue.setCustomFieldValue(customField, option);
		customField.createValue(issue, option);
	}
}
