/*
 * Copies values into a multi-select custom field by turning the strings into matching field
 * options through OptionsUtils. The option list is then set on the issue and stored for it.
 * Existing selections are replaced, not merged, whatever the override flag says.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.function.copyproperty.OptionsUtils;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class MultiSelectFieldValueSetter implements FieldValueSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(MultiSelectFieldValueSetter.class);

	@Override
	public void setValue(final MutableIssue issue, final CustomField customField, final List<String> values,
			final boolean override) {
		final List<Option> options = OptionsUtils.getOptionsForIssue(customField, issue, values);
		log.debug("[Post Function] Copy Property: Setting values (multiselect field): {}.", options);
		// If no value matched an option, the field keeps its current value rather than being
		// cleared.
		if (!options.isEmpty()) {
			issue.setCustomFieldValue(customField, options);
			customField.createValue(issue, options);
		}
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isMultiSelectType(customField);
	}
}
