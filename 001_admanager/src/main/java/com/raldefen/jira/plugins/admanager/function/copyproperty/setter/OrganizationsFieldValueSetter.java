/*
 * Copies organization names into a service desk organizations field. The names are passed,
 * together with the issue's project, to a CustomerOrganizationService built from the
 * authentication context, and whatever list it prepares is set on the issue.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.setter;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.servicedesk.CustomerOrganizationService;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import java.util.List;

public class OrganizationsFieldValueSetter implements FieldValueSetter {
	private static final AdLogger log = AdLoggerFactory.getLogger(OrganizationsFieldValueSetter.class);

	private final CustomerOrganizationService customerOrganizationService;

	/**
	 * Not a Spring component, so callers construct it and pass the authentication context that its
	 * own CustomerOrganizationService is built from.
	 */
	public OrganizationsFieldValueSetter(final JiraAuthenticationContext jiraAuthenticationContext) {
		this.customerOrganizationService = new CustomerOrganizationService(jiraAuthenticationContext);
	}

	@Override
	public void setValue(final MutableIssue issue, final CustomField customField,
			final List<String> organizationsNames, final boolean override) {
		final List<?> preparedOrganizations = customerOrganizationService.prepareOrganizations(issue.getProjectObject(),
				organizationsNames);
		log.debug("[Post Function] Copy Property: Setting values (organizations): {}.", preparedOrganizations);
		// Unlike most of the other setters, only the in-memory issue value is set here.
		// createValue is not called, and no empty check is made before setting the list.
		issue.setCustomFieldValue(customField, preparedOrganizations);
	}

	@Override
	public boolean isForCustomField(final CustomField customField) {
		return CustomFieldUtils.isOrganizationsType(customField);
	}
}
