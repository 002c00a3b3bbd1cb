/*
 * Unchecked exception whose message names a custom field that could not be found.
 */
package com.raldefen.jira.plugins.admanager.function.updaters;

public class CustomFieldNotFound extends IllegalStateException {
    public CustomFieldNotFound(String fieldName) {
        super("Custom Field: " + fieldName + " has been not found");
    }
}
