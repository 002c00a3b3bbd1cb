/*
 * Copies user keys into a multi-user or request participants field. Keys are resolved to users,
 * and any that do not resolve are dropped. With override the resolved users replace the field;
 * otherwise they are appended to the users already on the issue, skipping duplicates. Nothing is
 * written when the resulting list is empty.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class MultiUserFieldValueSetter implements FieldValueSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(MultiUserFieldValueSetter.class);

	@Override
	public void setValue(final MutableIssue issue, final CustomField customField, final List<String> values,
			final boolean override) {
		final List<ApplicationUser> usersToCopy = getUsersToCopy(issue, customField, values, override);
		log.debug("[Post Function] Copy Property: Setting values (multiuser field): {}.", usersToCopy);
		// Without override the list also holds the current users, so it is empty only when the
		// field was empty and no key resolved.
		if (!usersToCopy.isEmpty()) {
			issue.setCustomFieldValue(customField, usersToCopy);
			customField.createValue(issue, usersToCopy);
		}
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isRequestParticipantsType(customField)
				|| CustomFieldUtils.isMultiUserType(customField);
	}

	private List<ApplicationUser> getUsersToCopy(final MutableIssue issue, final CustomField customField,
			final List<String> values, final boolean override) {
		final List<ApplicationUser> usersToCopy = toApplicationUsers(values);
		return override
				? usersToCopy
				: getUsersFromAttributeAndCustomField(issue, customField, usersToCopy);
	}

	private List<ApplicationUser> getUsersFromAttributeAndCustomField(final MutableIssue issue,
			final CustomField customField, final List<ApplicationUser> usersToCopy) {
		final List<ApplicationUser> usersInIssue = getUsersFromCustomField(issue, customField);
		// Keeps the existing order and appends only new users: issue [a, b] plus copied [b, c]
		// gives [a, b, c]. The contains check relies on ApplicationUser equality.
		usersToCopy.stream().filter(user -> !usersInIssue.contains(user)).forEach(usersInIssue::add);
		return usersInIssue;
	}

	private List<ApplicationUser> getUsersFromCustomField(final MutableIssue issue, final CustomField customField) {
		// A fresh list, so the merge adds to this copy and never to the list the issue returned.
		final List<ApplicationUser> usersInIssue = new ArrayList<>();
		// The stored value is cast to a list of users; null means the field is currently empty.
		final List<ApplicationUser> customFieldValue = (List<ApplicationUser>) issue.getCustomFieldValue(customField);
		if (customFieldValue != null) {
			usersInIssue.addAll(customFieldValue);
		}
		return usersInIssue;
	}

	private List<ApplicationUser> toApplicationUsers(final List<String> valueToCopy) {
		final UserManager userManager = ComponentAccessor.getUserManager();
		return valueToCopy.stream()
				.map(userManager::getUserByKey)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

}
