/*
 * Unchecked exception for a misconfigured copy that would put several values into a field that
 * holds only one; its message names the target field and lists the values that were refused.
 */
package com.raldefen.jira.plugins.admanager.function.copyproperty.exception;

import java.util.List;

public class IllegalValuesCountException extends RuntimeException {

	public IllegalValuesCountException(final String fieldId, final List<String> values) {
		super(getFormattedMessage(fieldId, values));
	}

	private static String getFormattedMessage(final String fieldId, final List<String> values) {
		return String.format("The Copy Property post function provided by Active Directory Attributes "
						+ "Sync for Jira is not set up correctly. We can’t copy multiple values into a single valued "
						+ "field. Target field: %s. Values we can’t copy: %s.",
				fieldId,
				getCommaSeparatedValues(values));
	}

	/**
	 * Joins with a comma and a space, so ["a", "b"] becomes "a, b".
	 */
	private static String getCommaSeparatedValues(final List<String> values) {
		return String.join(", ", values);
	}
}
