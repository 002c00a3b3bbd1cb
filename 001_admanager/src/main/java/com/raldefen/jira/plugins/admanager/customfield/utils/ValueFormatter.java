/*
 * Contract for rendering a custom-field value map as text.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import java.util.Map;

public interface ValueFormatter {
    String format(Map<String, Object> customFieldValue);
}
