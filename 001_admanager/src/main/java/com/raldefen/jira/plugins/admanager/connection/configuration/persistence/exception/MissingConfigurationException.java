/*
 * Unchecked exception raised when no stored configuration exists for a requested ID; its message
 * includes that ID.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception;

public class MissingConfigurationException extends RuntimeException {

    public MissingConfigurationException(int id) {
        super("Configuration with ID " + id + " does not exist.");
    }
}
