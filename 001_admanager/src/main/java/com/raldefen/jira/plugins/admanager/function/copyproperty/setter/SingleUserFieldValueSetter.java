/*
 * Copies one user key into a single user custom field. The key is resolved through Jira's
 * UserManager. A found user is set on the issue and stored, while a key that does not resolve
 * leaves the field as it was. The base class rejects more than one value.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import org.springframework.stereotype.Component;

@Component
public class SingleUserFieldValueSetter extends SingleValuedFieldSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(SingleUserFieldValueSetter.class);

	@Override
	void setSingleValue(final MutableIssue issue, final CustomField customField, final String value,
			final boolean override) {
		final ApplicationUser userToCopy = getUserToCopy(value);
		log.debug("[Post Function] Copy Property: Setting value (user field): {}.", userToCopy);
		// When no user was resolved, nothing is written and the current value stays. The override
		// flag is not consulted.
		if (userToCopy != null) {
			setValue(customField, issue, userToCopy);
		}
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isSingleUserType(customField);
	}

	/**
	 * A private overload of setValue with different parameters. It does not pass through the base
	 * class's value-count check.
	 */
	private void setValue(final CustomField customField, final MutableIssue issue,
			final ApplicationUser userToCopy) {
		issue.setCustomFieldValue(customField, userToCopy);
		customField.createValue(issue, userToCopy);
	}

	private ApplicationUser getUserToCopy(final String userKey) {
		final UserManager userManager = ComponentAccessor.getUserManager();
		return userManager.getUserByKey(userKey);
	}
}
