/*
 * Unchecked exception for an unknown group field id. With id 7, the message reads "GroupField with
 * ID 7 does not exist."
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.exception;

import static java.lang.String.format;

public class MissingGroupFieldException extends RuntimeException {
    public MissingGroupFieldException(int id) {
        super(format("GroupField with ID %d does not exist.", id));
    }
}
