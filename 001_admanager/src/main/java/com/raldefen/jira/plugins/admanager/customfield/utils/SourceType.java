/*
 * Enumerates how a configuration picks the user whose data a custom field shows; each constant
 * carries a stored numeric id and its own getSourceUser. FIXED_USER, REPORTER, ASSIGNEE,
 * CURRENT_USER and USER_PICKER return a user directly: a configured user key, the reporter, the
 * assignee, the logged-in user, or the user held in another user-type custom field. The three
 * FIELD_FOR constants start from the reporter, assignee or logged-in user and go through
 * UserSourceUtils to follow a user attribute to another user.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import java.util.Arrays;
import java.util.Optional;

import lombok.Getter;

@Getter
public enum SourceType {
	/**
	 * Id -1 marks the fixed user. A null stored user key returns null without consulting the user
	 * manager.
	 */
	FIXED_USER(-1, false) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			return adCfConf.getUserKey() != null ?
					ComponentAccessor.getUserManager().getUserByKey(adCfConf.getUserKey())
					: null;
		}
	},
	REPORTER(0, false) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			return UserSourceUtils.getReporterUser(issue);
		}
	},
	ASSIGNEE(1, false) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			final String assigneeKey = issue.getAssigneeId();
			return assigneeKey != null ? ComponentAccessor.getUserManager().getUserByKey(assigneeKey) : null;
		}
	},
	CURRENT_USER(2, false) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
		}
	},
	/**
	 * Returns null when the configuration has no user custom field id, when that field cannot be
	 * found, or when it holds no user.
	 */
	USER_PICKER(3, false) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			return Optional.ofNullable(adCfConf.getUserCfId())
					.map(userCfId ->  ComponentAccessor.getCustomFieldManager().getCustomFieldObject(userCfId))
					.map(userCf -> UserUtils.getUserFromUserTypeField(issue, userCf))
					.orElse(null);
		}
	},
	FIELD_FOR_REPORTER(4, true) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			final String reporterKey = issue.getReporterId();
			return UserSourceUtils.getUserFromAttribute(adCfConf, reporterKey);
		}
	},
	FIELD_FOR_ASSIGNEE(5, true) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			final String assigneeKey = issue.getAssigneeId();
			return UserSourceUtils.getUserFromAttribute(adCfConf, assigneeKey);
		}
	},
	FIELD_FOR_CURRENT_USER(6, true) {
		@Override
		public ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
			final ApplicationUser currentUser = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			return UserSourceUtils.getUserFromAttribute(adCfConf, currentUser);
		}
	};

	private final int id;
	/**
	 * True only for the three FIELD_FOR constants; UserSourceResolverImpl reads it to decide
	 * whether a user found by name is mapped through an attribute.
	 */
	private final boolean isUserFromAttribute;

	SourceType(int id, boolean isUserFromAttribute) {
		this.id = id;
		this.isUserFromAttribute = isUserFromAttribute;
	}

	/**
	 * Linear search over the constants: findById(4) gives FIELD_FOR_REPORTER, and an unmatched id
	 * gives empty. A null id throws NullPointerException, because equals is called on it.
	 */
	public static Optional<SourceType> findById(Integer id) {
		return Arrays.stream(SourceType.values())
				.filter(type -> id.equals(type.getId()))
				.findFirst();
	}

	public abstract ApplicationUser getSourceUser(CustomFieldConfiguration adCfConf, Issue issue);

}
