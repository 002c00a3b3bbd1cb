/*
 * Unchecked wrapper that carries a failure while fetching audit records, keeping its cause.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user.inactive;

public class AuditRecordsRetrievalException extends RuntimeException {

    public AuditRecordsRetrievalException(final Throwable cause) {
        super(cause);
    }

}
