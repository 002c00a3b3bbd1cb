/*
 * Progress snapshot for one synchronization run: status, type, result, and processed against total
 * counts. initialize starts an IN_PROGRESS state at zero. incrementProcessedAndGet advances the
 * count in place, while withSyncStatus and withSyncResult return copies. The IDLE and PENDING
 * constants carry only a status, with zero counts and null type and result.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.With;

@Builder
@Getter
@JsonAutoDetect
public class SynchronizationState implements Serializable {
    public static final SynchronizationState IDLE = SynchronizationState.builder()
        .syncStatus(SynchronizationStatus.IDLE)
        .build();
    public static final SynchronizationState PENDING = SynchronizationState.builder()
        .syncStatus(SynchronizationStatus.PENDING)
        .build();

    private long processedObjects;
    private long totalObjectsCount;
    @With
    private SynchronizationStatus syncStatus;
    private SynchronizationType syncType;
    @With
    private SynchronizationResult syncResult;

    /**
     * The processed count starts at 0. The total is whatever count the caller passes in.
     */
    public static SynchronizationState initialize(SynchronizationType syncType, long totalObjectsCount) {
        return SynchronizationState.builder()
            .syncStatus(SynchronizationStatus.IN_PROGRESS)
            .processedObjects(0)
            .totalObjectsCount(totalObjectsCount)
            .syncType(syncType)
            .build();
    }

    /**
     * Changes this instance and returns the new count: a state at 99 returns 100.
     */
    public long incrementProcessedAndGet() {
        return ++processedObjects;
    }

}
