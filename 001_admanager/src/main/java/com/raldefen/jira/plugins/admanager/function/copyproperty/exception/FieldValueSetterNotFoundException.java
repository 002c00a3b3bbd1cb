/*
 * Unchecked exception that carries the id of a field for which no matching value setter exists.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.exception;

public class FieldValueSetterNotFoundException extends RuntimeException {

	public FieldValueSetterNotFoundException(final String fieldId) {
		super(String.format("Unable to found FieldValueSetter for field: %s", fieldId));
	}
}
