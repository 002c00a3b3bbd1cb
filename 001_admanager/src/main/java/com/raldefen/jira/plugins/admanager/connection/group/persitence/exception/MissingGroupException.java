/*
 * Unchecked exception reporting that no group exists for the given ID.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence.exception;

public class MissingGroupException extends RuntimeException {

    public MissingGroupException(int id) {
        super("Group with ID " + id + " does not exist.");
    }
}
