/*
 * Resolves the user a custom field configuration refers to, starting either from a user name or
 * from an issue.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;

import java.util.Optional;

public interface UserSourceResolver {

    ApplicationUser resolve(CustomFieldConfiguration adCfConf, String userName);

    Optional<ApplicationUser> resolve(CustomFieldConfiguration adCfConf, Issue issue);

}
