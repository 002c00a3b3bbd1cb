/*
 * Unchecked exception carrying a SynchronizationResult, so validation can abort a sync and hand
 * that result back.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import lombok.Getter;

@Getter
public class SynchronizationException extends RuntimeException {

    private final SynchronizationResult result;

    public SynchronizationException(SynchronizationResult result) {
        this.result = result;
    }
}
