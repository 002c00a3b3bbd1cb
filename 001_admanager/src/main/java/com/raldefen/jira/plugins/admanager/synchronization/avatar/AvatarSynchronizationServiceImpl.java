/*
 * Imports avatars for the LDAP user entries matched by the configuration's user filter, but only
 * while the plugin license is valid. The search fetches the picture attribute and the login
 * attribute. Entries without a login attribute are skipped. For every other entry, the Jira user
 * is looked up and the avatar is set through AvatarService. On the normal path, one
 * AvatarProcessedEvent is published per entry, whether it was skipped or processed, so listeners
 * can count progress. A missing Jira user or a missing picture still counts as success; only a
 * failed avatar creation makes the overall result a failure.
 */
package com.raldefen.jira.plugins.admanager.synchronization.avatar;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;
import com.raldefen.jira.plugins.admanager.synchronization.event.AvatarProcessedEvent;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.INVALID_LICENSE;
import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.SYNCHRONIZATION_FAILURE;
import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.SYNCHRONIZATION_SUCCESS;

@Component
@AllArgsConstructor(onConstructor = @__({@Inject}))
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class AvatarSynchronizationServiceImpl implements AvatarSynchronizationService {

    private static final AdLogger log = AdLoggerFactory.getLogger(AvatarSynchronizationServiceImpl.class);

    @ComponentImport
    PluginLicenseManager licenseManager;

    @ComponentImport
    EventPublisher eventPublisher;

    AvatarService avatarService;

    LdapConnectionService ldapConnectionService;

    @Override
    public SynchronizationResult importUsersAvatars(@Nonnull final Configuration configuration, String pictureFieldName) {
        // An invalid license returns before any LDAP search, so no progress events are published.
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            return INVALID_LICENSE;
        }

        log.info("Avatars: import started for {} and field {}", configuration.getName(), pictureFieldName);
        boolean allSucceed = importAvatars(configuration, pictureFieldName);
        log.info("Avatars: import finished for {} with {}", configuration.getName(), allSucceed ? "success" : "failure");
        return allSucceed
                ? SYNCHRONIZATION_SUCCESS
                : SYNCHRONIZATION_FAILURE.withMessage("Could not set some avatars.");
    }

    private boolean importAvatars(Configuration conf, String pictureFieldName) {
        // The picture attribute and the login attribute are the two attributes requested for each
        // entry.
        Stream<LdapSearchResultEntry> ldapUserEntries = ldapConnectionService
                .search(conf, conf.getUserFilter(), pictureFieldName, conf.getUserLoginField());

        // Collecting into a list forces every entry through importAvatar, so one failure does not
        // stop the remaining users from being processed.
        List<Boolean> importsResults = ldapUserEntries
                .filter(searchResult -> hasLoginField(searchResult, conf.getUserLoginField(), conf.getId()))
                .map(searchResult -> importAvatar(conf, pictureFieldName, searchResult))
                .collect(Collectors.toList());

        // Results [true, false, true] give false. An empty list, when no entries match, gives
        // true.
        return !importsResults.contains(Boolean.FALSE);
    }

    /**
     * Check if user has login field.
     *
     * Tracks progress.
     */
    private boolean hasLoginField(LdapSearchResultEntry ldapUser, String userLoginField, int configurationId) {
        // A skipped entry still publishes its progress event here, because importAvatar will never
        // run for it.
        boolean hasField = ldapUser.hasAttribute(userLoginField);

        if (!hasField) {
            log.debug("Avatars: invalid login field.");
            eventPublisher.publish(new AvatarProcessedEvent(configurationId));
        }
        return hasField;
    }

    /**
     * Imports avatar for user if exists.
     *
     * Tracks progress.
     */
    private boolean importAvatar(Configuration conf, String pictureFieldName, LdapSearchResultEntry searchResult) {

        // hasLoginField has already removed entries without this attribute, so the lookup finds it
        // here.
        String userLogin = searchResult.getAttribute(conf.getUserLoginField()).getValue();
        boolean result = UserUtils.getUserByNameOrKey(userLogin)
                .map(targetUser -> importUserAvatar(pictureFieldName, searchResult, targetUser))
                .orElseGet(() -> missingJiraUser(userLogin));
        // Published after the lookup, whether the result is true or false, which gives each
        // processed entry exactly one event.
        eventPublisher.publish(new AvatarProcessedEvent(conf.getId()));

        return result;
    }

    /**
     * Handle no Jira user.
     *
     * Log, return success.
     */
    private boolean missingJiraUser(String userLogin) {
        log.debug("Avatars: Jira user with key {} not found", userLogin);
        // An LDAP user with no Jira account counts as success, so it does not fail the whole
        // import.
        return true;
    }

    /**
     * Imports avatar into Jira.
     */
    private boolean importUserAvatar(String pictureFieldName, LdapSearchResultEntry searchResult, ApplicationUser targetUser) {
        // An entry without the picture attribute goes to noAvatarForUser and counts as success.
        return searchResult.findAttribute(pictureFieldName)
                .map(avatar -> setAvatarFromPictureAttribute(targetUser, avatar.getValueBytes()))
                .orElseGet(() -> noAvatarForUser(targetUser));
    }

    /**
     * Sets avatar for user and handles exceptions.
     */
    private boolean setAvatarFromPictureAttribute(ApplicationUser targetUser, byte[] avatarValue) {
        try {
            // Only AvatarCreateException is caught here. Other exceptions leave
            // importUsersAvatars, and SynchronizationServiceImpl.synchronizeAvatars turns them
            // into a failure result.
            this.avatarService.setAvatar(targetUser, avatarValue);
            return true;
        } catch (AvatarCreateException e) {
            log.error("Avatars: Could not set avatar to user: " + targetUser.getKey(), e);
            return false;
        }
    }

    /**
     * Handle situation when user has no avatar.
     *
     * Log, return success.
     */
    private boolean noAvatarForUser(ApplicationUser au) {
        log.debug("Avatars: avatar field not found for user {}", au.getKey());
        return true;
    }
}
