/*
 * Unchecked IllegalStateException that puts the requested field id in its message.
 */
package com.raldefen.jira.plugins.admanager.function.exceptions;

public class AdFieldNotFound extends IllegalStateException {
    public AdFieldNotFound(int fieldID) {
        super("AD field entity with " + fieldID + " has been not found");
    }
}
