/*
 * Unchecked wrapper for any encryption failure, keeping the original cause.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception;

public class EncryptionError extends RuntimeException {

    public EncryptionError(Throwable e) {
        super(e);
    }
}
