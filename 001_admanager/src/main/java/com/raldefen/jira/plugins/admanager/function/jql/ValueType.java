/*
 * Contract that converts a given value string into a type-specific string.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

public interface ValueType {
	String getValueByType(String value);
}
