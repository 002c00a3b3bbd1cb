/*
 * Implements VisibilityGroupDAO over EnhancedActiveObjects. Selects and deletes use raw WHERE
 * clauses with bound parameters, and getType supplies the entity class to each call.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;

import jakarta.inject.Inject;

import java.util.List;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class VisibilityGroupDAOImpl extends BaseDAOImpl<VisibilityGroup> implements VisibilityGroupDAO {
    @Inject
    public VisibilityGroupDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }

    @Override
    protected Class<VisibilityGroup> getType() {
        return VisibilityGroup.class;
    }

    @Override
    public List<VisibilityGroup> getVisibilityGroups(int fieldId) {
        // Selects every row whose FIELD_ID column equals fieldId, the column backing the entity's
        // field relation.
        return ao.findAll(
                getType(),
                Query.select().where("FIELD_ID = ?", fieldId)
        );
    }

    @Override
    public void removeVisibilityGroup(int fieldId, String groupName) {
        // Deletes straight through SQL without loading the entities. Every row with both the field
        // id and the group name goes, including duplicates of the same name.
        ao.deleteWithSQL(getType(), "FIELD_ID = ? AND GROUP_NAME = ?", fieldId, groupName);
    }

    @Override
    public void removeVisibilityGroups(int fieldId) {
        // Uses the same delete with no name condition, so every group row of the field is removed
        // in one statement.
        ao.deleteWithSQL(getType(), "FIELD_ID = ?", fieldId);
    }
}
