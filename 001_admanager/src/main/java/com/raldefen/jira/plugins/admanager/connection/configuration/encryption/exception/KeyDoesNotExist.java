/*
 * Unchecked signal that the key file is absent, naming its full path in the message.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception;

public class KeyDoesNotExist extends RuntimeException {

    public KeyDoesNotExist(String keyPath) {
        super("Key file (" + keyPath + ") does not exist.");
    }
}
