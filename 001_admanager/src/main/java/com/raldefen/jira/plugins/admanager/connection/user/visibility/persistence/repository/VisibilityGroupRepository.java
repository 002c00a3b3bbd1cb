/*
 * Declares the storage operations for the groups attached to a field by its numeric id: replace
 * them, clear them, or read them.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;

import java.util.List;
import java.util.Set;

public interface VisibilityGroupRepository {

    /**
     * The implementation treats the set as the complete desired state, not as a list of additions.
     */
    void saveVisibilityGroups(int fieldId, Set<String> pendingGroups);

    void removeVisibilityGroups(int fieldId);

    List<VisibilityGroup> getVisibilityGroups(int fieldId);

}
