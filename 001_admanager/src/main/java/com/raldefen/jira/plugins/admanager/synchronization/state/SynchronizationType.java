/*
 * Kinds of synchronization run, recorded as a state's syncType and logged with progress.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

public enum SynchronizationType {
    ATTRS_SYNC, AVATAR_SYNC
}
