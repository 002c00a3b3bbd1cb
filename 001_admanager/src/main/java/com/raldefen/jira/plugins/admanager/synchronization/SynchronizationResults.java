/*
 * Holds the fixed SynchronizationResult constants returned by synchronization and validation; the
 * private constructor keeps the class a pure holder of constants.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import static lombok.AccessLevel.PRIVATE;

import lombok.NoArgsConstructor;

@NoArgsConstructor(access = PRIVATE)
public class SynchronizationResults {

    public static final SynchronizationResult INVALID_LICENSE = SynchronizationResult.builder()
            .success(false)
            .code("INVALID_LICENSE")
            .message("Invalid license.")
            .build();

    public static final SynchronizationResult INVALID_CONNECTION = SynchronizationResult.builder()
            .success(false)
            .code("INVALID_CONNECTION")
            .message("Invalid connection ID.")
            .build();

    /**
     * The code string CONNECTION_ESTABLISH_FAIL differs from the constant name, so callers that
     * match on codes must use the string.
     */
    public static final SynchronizationResult CONNECTION_FAIL = SynchronizationResult.builder()
            .success(false)
            .code("CONNECTION_ESTABLISH_FAIL")
            .message("An error occurred during establishing connection to LDAP server.")
            .build();

    /**
     * This is the only constant with success set to true; the manager returns it as the outcome
     * when the avatar step is skipped.
     */
    public static final SynchronizationResult SYNCHRONIZATION_SUCCESS = SynchronizationResult.builder()
            .success(true)
            .code("SYNCHRONIZATION_SUCCESS")
            .message("Synchronization with LDAP server performed successfully.")
            .build();

    /**
     * Used as the base for scheduling failures, with the cause and message set through withCause
     * and withMessage.
     */
    public static final SynchronizationResult SYNCHRONIZATION_FAILURE = SynchronizationResult.builder()
            .success(false)
            .code("SYNCHRONIZATION_FAILURE")
            .message("An error occurred during synchronization with LDAP server.")
            .build();
}
