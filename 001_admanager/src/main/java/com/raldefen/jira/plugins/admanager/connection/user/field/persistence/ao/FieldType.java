/*
 * Kinds of value a field can hold, stored per field.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao;

public enum FieldType {
    USER,
    TEXT,
    DATE_TIME;
}
