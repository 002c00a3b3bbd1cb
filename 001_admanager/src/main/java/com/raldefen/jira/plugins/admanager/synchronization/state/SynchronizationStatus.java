/*
 * Phases of a run; the cached manager stops counting once a state is saved as IDLE.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

public enum SynchronizationStatus {
    IDLE, IN_PROGRESS, PENDING
}
