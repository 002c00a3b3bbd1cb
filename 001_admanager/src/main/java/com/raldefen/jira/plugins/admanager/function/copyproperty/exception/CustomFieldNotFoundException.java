/*
 * Unchecked exception whose message reports the id of a field that could not be found.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.exception;

public class CustomFieldNotFoundException extends RuntimeException {

	public CustomFieldNotFoundException(final String fieldId) {
		super(String.format("Unable to find field with id %s", fieldId));
	}
}
