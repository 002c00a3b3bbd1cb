package com.raldefen.jira.plugins.admanager.synchronization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.With;

/**
 * Immutable outcome of a synchronization; the {@code with...} methods return modified copies,
 * so the shared constants of {@link SynchronizationResults} stay untouched.
 */
@Getter
@Builder
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@JsonAutoDetect
public class SynchronizationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String code;
    @With
    private final String message;
    /** Description of the exception that caused the failure, if any. */
    private final String cause;

    public SynchronizationResult withCause(Throwable throwable) {
        String causeDescription = throwable != null ? throwable.toString() : null;
        return new SynchronizationResult(success, code, message, causeDescription);
    }
}
