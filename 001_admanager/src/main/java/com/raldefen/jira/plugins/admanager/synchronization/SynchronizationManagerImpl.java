/*
 * Coordinates LDAP synchronizations for one connection configuration at a time. Schedule calls go
 * to SyncScheduleManager. Sync calls first check the license and LDAP reachability, then delegate
 * to SynchronizationService while recording progress in SynchronizationStateManager under the
 * configuration ID. Each sync step saves an initialized state with its type and object count
 * before running, then saves it again with the result and IDLE status. A full connection sync runs
 * the avatar step first when an avatar field is set, then the attribute step, and both steps save
 * under the same ID. Validation failures travel as a SynchronizationException carrying the result
 * to return.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.CONNECTION_FAIL;
import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.INVALID_LICENSE;
import static com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResults.SYNCHRONIZATION_SUCCESS;
import static com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationState.IDLE;
import static com.raldefen.jira.plugins.admanager.utils.LicenseUtils.isLicenseValid;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.group.LdapGroupService;
import com.raldefen.jira.plugins.admanager.ldap.user.LdapUserService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.scheduler.SyncScheduleManager;
import com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationState;
import com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationStateManager;
import com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationStatus;
import com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationType;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class SynchronizationManagerImpl implements SynchronizationManager {

    private static final AdLogger log = AdLoggerFactory.getLogger(SynchronizationManagerImpl.class);

    @ComponentImport
    private final PluginLicenseManager licenseManager;
    private final SynchronizationStateManager synchronizationStateManager;
    private final SynchronizationService synchronizationService;
    private final LdapUserService ldapUserService;
    private final LdapGroupService ldapGroupService;
    private final SyncScheduleManager syncScheduleManager;

    @Override
    public void scheduleRunOnceSynchronization(Configuration configuration) {
        try {
            // PENDING is saved before scheduling so that progress queries show a queued run at
            // once; if scheduling throws, the catch block overwrites it.
            synchronizationStateManager.save(configuration.getId(), SynchronizationState.PENDING);
            syncScheduleManager.createRunOnceSchedule(configuration.getId());
        } catch (SchedulerServiceException e) {
            log.error("Unable to run synchronization", e);

            // The failure result keeps the scheduler exception as its cause and gets a fixed
            // message, so callers reading the state can see why no run happened.
            SynchronizationResult failure = SynchronizationResults.SYNCHRONIZATION_FAILURE
                    .withCause(e)
                    .withMessage("Unable to run synchronization");

            // Saved as IDLE with the failure attached, replacing PENDING so the configuration no
            // longer appears queued.
            SynchronizationState state = SynchronizationState.IDLE
                    .withSyncResult(failure);

            synchronizationStateManager.save(configuration.getId(), state);
        }
    }

    @Override
    public void scheduleSynchronizations(Configuration configuration) {
        try {
            String cronExpression = configuration.getCronExpression();
            // Nothing is scheduled when the cron expression is null, empty or whitespace, or when
            // the configuration is disabled; this method also removes no existing schedule.
            if (isNotBlank(cronExpression) && configuration.isEnabled()) {
                syncScheduleManager.createCronSchedule(configuration.getId(), cronExpression);
            }
        } catch (SchedulerServiceException e) {
            log.error("Unable to schedule periodical synchronization", e);
            // On a scheduler failure the stored state is cleared rather than given a failure
            // result.
            synchronizationStateManager.clear(configuration.getId());
        }
    }

    @Override
    public void unScheduleSynchronizations(Configuration configuration) {
        try {
            // The state is cleared before the cron schedule is deleted, so it stays cleared even
            // if the deletion throws.
            synchronizationStateManager.clear(configuration.getId());
            syncScheduleManager.deleteCronSchedule(configuration.getId());
        } catch (SchedulerServiceException e) {
            log.error("Unable to unschedule periodical synchronization", e);
        }
    }

    @Override
    public SynchronizationResult synchronizeAvatars(@Nonnull Configuration configuration, String pictureFieldName) {
        try {
            // The configuration returned by withConnectionPool is used for both validation and the
            // sync itself.
            Configuration withConnectionPool = configuration.withConnectionPool();
            validate(withConnectionPool);
            return doSynchronizeAvatars(withConnectionPool, pictureFieldName);
        } catch (SynchronizationException e) {
            // Unlike synchronizeConnection, this path returns the failure without writing it into
            // the stored state.
            return e.getResult();
        }
    }

    @Override
    public SynchronizationResult synchronizeConnection(@Nonnull Configuration configuration) {
        try {
            Configuration withConnectionPool = configuration.withConnectionPool();
            validate(withConnectionPool);
            return doSynchronizeConnection(withConnectionPool);
        } catch (SynchronizationException e) {
            // The failure is attached to whatever state is stored, or to IDLE if there is none,
            // then saved with IDLE status so that progress readers see the result.
            SynchronizationState state = synchronizationStateManager.getState(configuration.getId())
                    .orElse(IDLE);
            SynchronizationResult synchronizationResult = e.getResult();
            finishState(configuration, state, synchronizationResult);
            return synchronizationResult;
        }
    }

    @Override
    public SynchronizationState getSynchronizationProgress(int configurationId) {
        return synchronizationStateManager.getState(configurationId)
                .orElse(IDLE);
    }

    @Override
    public SynchronizationResult getSynchronizationResult(int configurationId) {
        // Returns null, not a default result, when no state is stored for the ID.
        return synchronizationStateManager.getState(configurationId)
                .map(SynchronizationState::getSyncResult)
                .orElse(null);
    }

    @Override
    public void deleteSynchronizationState(int configurationId) {
        synchronizationStateManager.clear(configurationId);
    }

    @Override
    public boolean hasScheduledSynchronizations(Configuration configuration) {
        return syncScheduleManager.hasCronSchedule(configuration.getId());
    }

    @Override
    public Date nextScheduledSynchronizationDate(Configuration configuration) {
        return syncScheduleManager.nextCronScheduledDate(configuration.getId());
    }

    private SynchronizationResult doSynchronizeConnection(Configuration configuration) {
        // Avatars run first, and attributes always run afterwards, even when the avatar step
        // failed.
        SynchronizationResult avatarsSyncResult = synchronizeAvatarsIfConfigured(configuration);
        SynchronizationResult attributesSyncResult = synchronizeAttributes(configuration);
        // An avatar failure takes precedence over the attribute result. An avatar failure plus an
        // attribute success returns the avatar failure; an avatar success returns the attribute
        // result, whether success or failure.
        return avatarsSyncResult.isSuccess() ? attributesSyncResult : avatarsSyncResult;
    }

    private SynchronizationResult doSynchronizeAvatars(@Nonnull Configuration configuration, String pictureFieldName) {
        // The progress total for avatars is the LDAP user count alone; groups are not counted.
        SynchronizationState state = initializeState(configuration, SynchronizationType.AVATAR_SYNC, ldapUserService.countUsers(configuration));
        SynchronizationResult synchronizationResult = synchronizationService.synchronizeAvatars(configuration, pictureFieldName);
        finishState(configuration, state, synchronizationResult);
        return synchronizationResult;
    }

    private SynchronizationResult synchronizeAttributes(Configuration configuration) {
        // This save uses the same configuration ID as the avatar step, so progress readers see the
        // attribute step from here on.
        SynchronizationState state = initializeState(configuration, SynchronizationType.ATTRS_SYNC, countObjects(configuration));
        SynchronizationResult synchronizationResult = synchronizationService.synchronizeAttributes(configuration);
        finishState(configuration, state, synchronizationResult);
        return synchronizationResult;
    }

    private SynchronizationResult synchronizeAvatarsIfConfigured(Configuration configuration) {
        String avatarField = configuration.getAvatarField();
        // A null or blank avatar field skips the avatar step and reports SYNCHRONIZATION_SUCCESS,
        // so the attribute result decides the outcome.
        return isNotBlank(avatarField) ? doSynchronizeAvatars(configuration, avatarField) : SYNCHRONIZATION_SUCCESS;
    }

    private long countObjects(Configuration configuration) {
        // Example: 120 users and 15 groups give 135 when group sync is enabled, and 120 when it is
        // not.
        long objectsCount = ldapUserService.countUsers(configuration);
        if (configuration.isSynchronizeGroup()) {
            objectsCount = objectsCount + ldapGroupService.countGroups(configuration);
        }
        return objectsCount;
    }

    // Saves the initialized state before the sync runs, so progress can be read during it, and
    // returns it so that finishState builds on the same values.
    private SynchronizationState initializeState(Configuration configuration, SynchronizationType syncType, long totalObjectsCount) {
        SynchronizationState state = SynchronizationState.initialize(syncType, totalObjectsCount);
        synchronizationStateManager.save(configuration.getId(), state);
        return state;
    }

    private void finishState(Configuration configuration, SynchronizationState state, SynchronizationResult synchronizationResult) {
        // Status is reset to IDLE whatever the result, so every finished step leaves IDLE status
        // together with its result.
        SynchronizationState withDetails = state.withSyncResult(synchronizationResult)
                .withSyncStatus(SynchronizationStatus.IDLE);
        synchronizationStateManager.save(configuration.getId(), withDetails);
    }

    private void validate(Configuration configuration) {
        // The license is checked first, so an invalid license returns INVALID_LICENSE without any
        // attempt to reach LDAP.
        if (!isLicenseValid(licenseManager)) {
            throw new SynchronizationException(INVALID_LICENSE);
        }
        // The sync continues only if LDAP is reachable; otherwise CONNECTION_FAIL is thrown.
        if (!synchronizationService.canConnect(configuration)) {
            throw new SynchronizationException(CONNECTION_FAIL);
        }
    }
}
