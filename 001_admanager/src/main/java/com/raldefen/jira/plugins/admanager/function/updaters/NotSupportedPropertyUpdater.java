/*
 * Checked exception thrown when no property updater handles a custom field's type; its message
 * names that type's name.
 */
package com.raldefen.jira.plugins.admanager.function.updaters;

import com.atlassian.jira.issue.customfields.CustomFieldType;

public class NotSupportedPropertyUpdater extends Exception {
    NotSupportedPropertyUpdater(CustomFieldType<?, ?> customFieldType) {
        super("Not supported property updater for customField of type:" + customFieldType.getName());
    }
}
