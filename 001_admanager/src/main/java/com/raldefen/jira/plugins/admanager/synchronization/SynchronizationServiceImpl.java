/*
 * Runs synchronization for one connection configuration by delegating to the user, group and
 * avatar services, and turns any exception from those three into a failure result that carries the
 * cause and a message. Attribute synchronization works in a fixed order: it publishes an update
 * event, synchronizes users, synchronizes groups only if the configuration enables it, then stamps
 * the last synchronization date. The connection check is passed straight to the LDAP service
 * without any exception handling.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.synchronization.avatar.AvatarSynchronizationService;
import com.raldefen.jira.plugins.admanager.synchronization.group.GroupsSynchronizationService;
import com.raldefen.jira.plugins.admanager.synchronization.user.UsersSynchronizationService;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.SYNCHRONIZATION_FAILURE;
import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.SYNCHRONIZATION_SUCCESS;

@Component
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(onConstructor = @__(@Inject))
class SynchronizationServiceImpl implements SynchronizationService {

    private static final AdLogger log = AdLoggerFactory.getLogger(SynchronizationServiceImpl.class);

    @ComponentImport
    EventPublisher eventPublisher;

    LdapConnectionService ldapConnectionService;

    AvatarSynchronizationService avatarSynchronizationService;

    UsersSynchronizationService usersSynchronizationService;

    GroupsSynchronizationService groupsSynchronizationService;

    ConfigurationRepository configurationRepository;


    /**
     * Synchronizes all users' avatars.
     */
    @Override
    public SynchronizationResult synchronizeAvatars(@Nonnull final Configuration configuration, String pictureFieldName) {
        try {
            // Any exception from the avatar import, including a runtime one, is caught and becomes
            // a failure result instead of propagating to the caller.
            return this.avatarSynchronizationService.importUsersAvatars(configuration, pictureFieldName);
        } catch (final Exception e) {
            log.error("Exception while synchronizing avatars", e);
            return SYNCHRONIZATION_FAILURE
                    .withCause(e)
                    .withMessage("Unexpected error while synchronizing avatars: " + e.getMessage());
        }
    }

    /*
     * Synchronizes all users' attributes and groups.
     */
    @Override
    public SynchronizationResult synchronizeAttributes(@Nonnull final Configuration configuration) {
        log.info("Start synchronizing attributes for connection {}", configuration.getName());
        // The event is published before any user or group work, so it marks the start of the run.
        eventPublisher.publish(new ADUpdateEvent());

        // Users and groups are each wrapped in their own try method, so a failure in users still
        // lets groups run.
        SynchronizationResult usersSyncResult = this.trySynchronizeUsers(configuration);
        SynchronizationResult groupsSyncResult = this.synchronizeGroupsAttributes(configuration);
        // The date is written whatever the two results are, because neither result is checked
        // first. An exception from the repository here is not caught.
        this.updateSynchronizationDate(configuration);

        log.info("End synchronizing attributes for connection {}", configuration.getName());
        // A group failure takes precedence over the user result. If both fail, the group failure
        // is returned. If users fail and groups succeed, the user failure is returned. If both
        // succeed, the user result is returned.
        return groupsSyncResult.isSuccess() ? usersSyncResult : groupsSyncResult;
    }

    @Override
    public boolean canConnect(@Nonnull final Configuration configuration) {
        // Unlike the synchronize methods, exceptions from the connection check propagate to the
        // caller.
        return this.ldapConnectionService.canConnect(configuration);
    }

    private SynchronizationResult synchronizeGroupsAttributes(Configuration configuration) {
        // When group synchronization is disabled, returning SUCCESS lets the user result decide
        // the outcome in synchronizeAttributes.
        return configuration.isSynchronizeGroup()
                ? this.trySynchronizeGroups(configuration)
                : SYNCHRONIZATION_SUCCESS;
    }

    private void updateSynchronizationDate(Configuration configuration) {
        this.configurationRepository.updateLastSynchronizationDate(configuration.getId(), new Date());
    }

    private SynchronizationResult trySynchronizeUsers(final Configuration configuration) {
        try {
            return this.usersSynchronizationService.synchronizeUsersAttributes(configuration);
        } catch (final Exception e) {
            log.error("Exception while synchronizing users", e);
            return SYNCHRONIZATION_FAILURE
                    .withCause(e)
                    .withMessage("Unexpected error while synchronizing users: " + e.getMessage());
        }
    }

    private SynchronizationResult trySynchronizeGroups(final Configuration configuration) {
        try {
            return this.groupsSynchronizationService.synchronizeGroupsAttributes(configuration);
        } catch (final Exception e) {
            log.error("Exception while synchronizing groups", e);
            return SYNCHRONIZATION_FAILURE
                    .withCause(e)
                    .withMessage("Unexpected error while synchronizing groups: " + e.getMessage());
        }
    }
}
