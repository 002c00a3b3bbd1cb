/*
 * Declares per-field access checks, plus read and replace operations for the groups that limit who
 * may see a field.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.service;

import java.util.Set;

public interface VisibilityService {

    boolean hasCurrentUserAccessToField(int fieldId);

    boolean isFieldGloballyVisible(int fieldId);

    Set<String> getVisibilityGroups(int fieldId);

    void saveVisibilityGroups(int fieldId, Set<String> pendingGroups);

}
