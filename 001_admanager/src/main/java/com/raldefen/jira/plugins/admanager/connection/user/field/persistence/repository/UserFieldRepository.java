/*
 * Declares storage operations for user fields, most of them scoped to a configuration ID. Methods
 * that take an order string return fields sorted by that comma-separated list of field IDs.
 * Create, update and delete are marked transactional.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.List;
import java.util.Optional;

public interface UserFieldRepository {

    Optional<UserField> getField(int id);

    Optional<UserField> getFieldByNameInAd(int configId, String nameInAd);

    Optional<UserField> getFieldByNameInJira(int configId, String nameInJira);

    List<UserField> getAll(int configurationId);

    List<UserField> getAllSorted(int configurationId, String fieldsOrderString);

    List<UserField> getFieldsOfUserType(int configurationId);

    List<UserField> getFieldsByNameInJira(String nameInJira);


    @Transactional
    UserField createField(UserField entity);


    @Transactional
    void updateField(int fieldId, UserField entity);


    @Transactional
    void deleteField(int id);


    List<UserField> getAllWithSelectCF(int configurationId);


    List<UserField> getVisibleOnPanel(int configurationId, String fieldOrder);


    List<UserField> getVisibleOnHover(int configurationId, String fieldOrder);


    List<UserField> getFieldsWithSelectedCfIds(int configurationId, List<Integer> selectedFieldsIds, String fieldsOrderString);

    void deleteForConfiguration(int configurationId);

    /**
     * Copies every field of the original configuration into the new one, keeping their order.
     */
    void duplicateForConfiguration(int originalConfigurationId, int newConfigurationId);
}
