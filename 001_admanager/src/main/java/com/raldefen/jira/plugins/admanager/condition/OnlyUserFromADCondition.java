/*
 * Decides whether a workflow transition may proceed by checking that the logged-in user appears
 * among stored directory attribute values linked to a user taken from the issue. passesCondition
 * reads three descriptor arguments, resolves the issue user and the configured user field, and
 * hands off to isUserFromAd. That method requires the field's configuration to be enabled before
 * scanning the user's attributes, whose values are resolved as user keys through UserManager. An
 * optional flag lets a user with only empty values pass.
 */
package com.raldefen.jira.plugins.admanager.condition;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.condition.AbstractJiraCondition;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.opensymphony.module.propertyset.PropertySet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static java.lang.Boolean.FALSE;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class OnlyUserFromADCondition extends AbstractJiraCondition {

    @ComponentImport
    private final PluginLicenseManager licenseManager;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final UserFieldRepository userFieldRepository;

    private final UserAttributeRepository userAttributeRepository;

    @Override
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) {
        // Without a valid license the condition does not restrict the transition
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return true;
        }

        Issue issue = getIssue(transientVars);

        // Both this id and the user source must be non-empty for any check to run; if either is
        // missing the method falls through to true, so a half-configured descriptor never blocks.
        String fieldId = (String) args.get("change_assignee_fieldId");
        String userFrom = (String) args.get("user_from");
        // Any non-empty value turns the flag on; the factory stores null when the option is off.
        final boolean userWithNoManager = StringUtils.isNotEmpty((String) args.get("empty_manager"));

        if (StringUtils.isNotEmpty(fieldId) && StringUtils.isNotEmpty(userFrom)) {
            boolean passed = FALSE;
            final ApplicationUser au = UserUtils.getUserByField(issue, userFrom);

            // A user source that yields no user fails the condition rather than passing it.
            if (au != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric stored id; an
                // unknown id gives false.
                passed = userFieldRepository
                        .getField(Integer.parseInt(fieldId))
                        .map(field -> isUserFromAd(userWithNoManager, au, field))
                        .orElse(FALSE);
            }
            return passed;
        }

        return true;
    }

    private boolean isUserFromAd(boolean userWithNoManager, ApplicationUser au, UserField field) {
        return isConfigurationEnabled(field) && anyAttributeContainsCurrentUser(userWithNoManager, au, field);
    }

    private boolean anyAttributeContainsCurrentUser(boolean userWithNoManager, ApplicationUser au, UserField field) {
        List<UserAttribute> attributes = getAttributes(au, field);
        // Example: values "" and "k1", where k1 resolves to the logged-in user, give true; if k1
        // resolves to someone else, the fallback is false because not every value is empty. The
        // orElse argument is computed eagerly, so the list is streamed twice even on a match. With
        // no attributes, allMatch is true and the result equals the flag.
        return attributes.stream()
                .map(UserAttribute::getAttrValue)
                .filter(StringUtils::isNotEmpty)
                .map(userManager::getUserByKey)
                .filter(Objects::nonNull)
                .map(this::isCurrentUser)
                .filter(isCurrentUser -> isCurrentUser)
                .findFirst()
                .orElse(userWithNoManager && attributes.stream().map(UserAttribute::getAttrValue).allMatch(StringUtils::isEmpty));
    }

    private List<UserAttribute> getAttributes(ApplicationUser au, UserField field) {
        return userAttributeRepository.getAttributes(field.getId(), au.getKey());
    }

    private boolean isConfigurationEnabled(UserField field) {
        final Configuration configuration = field.getConfiguration();
        return configuration.isEnabled();
    }

    private boolean isCurrentUser(ApplicationUser userFromAd) {
        // An anonymous request has no logged-in user, so equals returns false and no attribute can
        // match.
        ApplicationUser currentUser = jiraAuthenticationContext.getLoggedInUser();
        return userFromAd.equals(currentUser);
    }

}
