/*
 * Unchecked exception whose message names the numeric user id that was not found.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence.exception;

public class MissingUserException extends RuntimeException {
    public MissingUserException(int id) {
        super("User with ID " + id + " does not exist.");
    }
}
