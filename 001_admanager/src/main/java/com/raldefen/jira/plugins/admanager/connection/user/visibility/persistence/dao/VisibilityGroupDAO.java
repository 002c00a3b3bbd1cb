/*
 * Adds to the generic BaseDAO operations for VisibilityGroup rows: reading rows by field id, and
 * deleting either one named group of a field or all of that field's groups.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;

import java.util.List;

public interface VisibilityGroupDAO extends BaseDAO<VisibilityGroup> {
    List<VisibilityGroup> getVisibilityGroups(final int fieldId);

    void removeVisibilityGroup(final int fieldId, final String groupName);

    void removeVisibilityGroups(final int fieldId);
}
