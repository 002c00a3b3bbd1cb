/*
 * Shared user lookups for SourceType and UserSourceResolverImpl: finding the reporter, following a
 * configured user attribute from one user to another, and naming the issue field that supplies the
 * source user. Users are found by key through Jira's UserManager, and attribute values come from
 * the user attribute service obtained from the application context.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UserSourceUtils {

	/**
	 * A null key gives a null source user, which the overload below turns into a null result.
	 */
	static ApplicationUser getUserFromAttribute(CustomFieldConfiguration adCfConf, String sourceUserKey) {
		final ApplicationUser sourceUser = Optional.ofNullable(sourceUserKey)
				.map(UserSourceUtils::getUserByKey)
				.orElse(null);
		return getUserFromAttribute(adCfConf, sourceUser);
	}

	// The first non-empty value of the configured user attribute is taken as the key of the resulting user
	static ApplicationUser getUserFromAttribute(CustomFieldConfiguration adCfConf, ApplicationUser sourceUser) {
		final Integer userFieldId = adCfConf.getUserFieldId();
		// Needs both a source user and an attribute id, otherwise returns null. Values ["", "u42"]
		// give the user keyed "u42", or null if no user has that key.
		if (sourceUser != null && userFieldId != null) {
			return ApplicationContextUtils.getUserAttributeService()
					.getAttributesForUser(userFieldId, sourceUser.getKey()).stream()
					.map(UserAttribute::getAttrValue)
					.filter(StringUtils::isNotEmpty)
					.findFirst()
					.map(UserSourceUtils::getUserByKey)
					.orElse(null);
		}
		return null;
	}

	static ApplicationUser getReporterUser(Issue issue) {
		final String reporterKey = issue.getReporterId();
		return reporterKey != null ? ComponentAccessor.getUserManager().getUserByKey(reporterKey) : null;
	}

	public static Optional<String> getSourceUserFieldName(CustomFieldConfiguration cfConf) {
		// A null field type throws NullPointerException at the switch. Types not listed give
		// empty, and for USER_PICKER a custom field that cannot be found also gives empty.
		switch (cfConf.getFieldType()) {
			case REPORTER:
			case FIELD_FOR_REPORTER:
				return Optional.of("reporter");
			case ASSIGNEE:
			case FIELD_FOR_ASSIGNEE:
				return Optional.of("assignee");
			case USER_PICKER:
				return Optional.ofNullable(ComponentAccessor.getCustomFieldManager().getCustomFieldObject(cfConf.getUserCfId())).map(CustomField::getFieldName);
			default:
				return Optional.empty();
		}
	}

	private static ApplicationUser getUserByKey(String userKey) {
		return ComponentAccessor.getUserManager().getUserByKey(userKey);
	}

}
