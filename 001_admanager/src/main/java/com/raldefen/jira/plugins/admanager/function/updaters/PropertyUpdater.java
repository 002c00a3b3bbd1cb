/*
 * Contract for writing a Jira custom field value to a user property: isForType decides which
 * implementation handles a field, and updateProperty performs the change and returns a result
 * message.
 */
package com.raldefen.jira.plugins.admanager.function.updaters;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

public interface PropertyUpdater {
    String updateProperty(UserField attributeField, ApplicationUser attributeOwner, Object newValue);
    boolean isForType(CustomField customField);
}
