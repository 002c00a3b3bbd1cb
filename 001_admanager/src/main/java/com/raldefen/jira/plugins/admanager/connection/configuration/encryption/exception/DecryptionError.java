/*
 * Unchecked wrapper for any decryption failure, keeping the original cause.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception;

public class DecryptionError extends RuntimeException {

    public DecryptionError(Throwable e) {
        super(e);
    }
}
