/*
 * Saves, advances, reads and clears synchronization progress keyed by configuration id.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

import java.util.Optional;

public interface SynchronizationStateManager {

    void save(int configurationId, SynchronizationState state);

    void incrementStateCounter(int configurationId);

    Optional<SynchronizationState> getState(int configurationId);

    void clear();

    void clear(int configurationId);
}
