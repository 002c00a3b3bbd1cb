/*
 * Entry point for LDAP synchronization per connection configuration. It covers scheduling one-off
 * and cron runs, running avatar or full synchronizations, and reading or clearing the stored
 * progress state, all keyed by configuration ID.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.synchronization.state.SynchronizationState;

import java.util.Date;

public interface SynchronizationManager {

    void scheduleRunOnceSynchronization(Configuration configuration);

    void scheduleSynchronizations(Configuration configuration);

    void unScheduleSynchronizations(Configuration configuration);

    SynchronizationResult synchronizeAvatars(Configuration configuration, String jiraPictureAttribute);

    SynchronizationResult synchronizeConnection(Configuration configuration);

    SynchronizationState getSynchronizationProgress(int configurationId);

    /**
     * May return null when no state is stored for the ID, as the implementation does.
     */
    SynchronizationResult getSynchronizationResult(int configurationId);

    void deleteSynchronizationState(int configurationId);

    boolean hasScheduledSynchronizations(Configuration configuration);

    Date nextScheduledSynchronizationDate(Configuration configuration);
}
