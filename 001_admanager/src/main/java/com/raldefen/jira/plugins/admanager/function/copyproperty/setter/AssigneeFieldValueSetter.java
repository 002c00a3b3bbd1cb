/*
 * Writes one copied value into the issue's assignee instead of a custom field, resolving the value
 * as a user key through the injected UserManager. The single-value rule comes from the base class.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@AllArgsConstructor(onConstructor = @__(@Inject))
@Component
public class AssigneeFieldValueSetter extends SingleValuedFieldSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(AssigneeFieldValueSetter.class);

	@ComponentImport
	private final UserManager userManager;

	/**
	 * The customField and override arguments are not read here, so the assignee is replaced on
	 * every call with whatever user the key resolves to.
	 */
	@Override
	void setSingleValue(final MutableIssue issue, final CustomField customField, final String value,
			final boolean override) {
		final ApplicationUser user = userManager.getUserByKey(value);
		log.debug("[Post Function] Copy Property: Setting assignee: {}.", user);
		issue.setAssignee(user);
	}

	/**
	 * Always returns false, so a lookup that picks setters by custom field type never selects this
	 * one.
	 */
	@Override
	public boolean isForCustomField(final CustomField customField) {
		return false;
	}
}
