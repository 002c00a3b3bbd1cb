/*
 * Repository contract for group fields expressed in plain entities. It covers lookup by id or by
 * configuration and nameInAd, listing, creation, update, deletion, and copying all fields of one
 * configuration to another.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;

import java.util.List;
import java.util.Optional;

public interface GroupFieldRepository {
    Optional<GroupField> getField(int id);
    Optional<GroupField> getField(int configId, String nameInAd);
    List<GroupField> getFieldsForConfiguration(int configurationId);

    /**
     * Only create and update are marked transactional, and both write a row together with its
     * configuration link.
     */
    @Transactional
    GroupField createField(GroupField entity);

    @Transactional
    GroupField updateField(int fieldId, GroupField entity);

    void deleteField(int fieldId);
    void deleteForConfiguration(int configurationId);

    /**
     * Creates a new row in newConfigurationId for each field of originalConfigurationId.
     */
    void duplicateForConfiguration(int originalConfigurationId, int newConfigurationId);
}
