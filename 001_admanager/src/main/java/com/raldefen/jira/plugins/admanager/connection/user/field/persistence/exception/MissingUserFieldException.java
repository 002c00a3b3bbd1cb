/*
 * Unchecked exception whose message names the missing field ID and which carries no other state.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.exception;

public class MissingUserFieldException extends RuntimeException {
    public MissingUserFieldException(int id) {
        super("GroupField with ID " + id + " does not exist.");
    }
}
