/*
 * Resolves source users by matching the configuration's field type id to a SourceType. Starting
 * from an issue, the matching constant's getSourceUser does the work. Starting from a user name,
 * the named user is returned unchanged unless that type follows a user attribute.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class UserSourceResolverImpl implements UserSourceResolver {

    @ComponentImport
    private final UserManager userManager;

    @Override
    public ApplicationUser resolve(CustomFieldConfiguration adCfConf, String userName) {
        final ApplicationUser user = userManager.getUserByName(userName);
        // A null configuration or an unmatched type id returns the named user unchanged. A name
        // matching no user gives null on either branch, because the attribute lookup returns null
        // for a null source user.
        return adCfConf != null && isUserFromAttribute(adCfConf)
                ? UserSourceUtils.getUserFromAttribute(adCfConf, user)
                : user;
    }

    @Override
    public Optional<ApplicationUser> resolve(CustomFieldConfiguration adCfConf, Issue issue) {
        return Optional.ofNullable(adCfConf)
                .flatMap(cfConf -> getSourceUser(cfConf, issue));
    }

    private Optional<ApplicationUser> getSourceUser(CustomFieldConfiguration adCfConf, Issue issue) {
        // Optional.map turns a null user from getSourceUser into an empty result, so callers never
        // receive Optional of null.
        return getSourceType(adCfConf).map(sourceType -> sourceType.getSourceUser(adCfConf, issue));
    }

    private boolean isUserFromAttribute(CustomFieldConfiguration adCfConf) {
        return getSourceType(adCfConf).map(SourceType::isUserFromAttribute)
                .orElse(false);
    }

    private Optional<SourceType> getSourceType(CustomFieldConfiguration adCfConf) {
        return SourceType.findById(adCfConf.getFieldType().getId());
    }

}
