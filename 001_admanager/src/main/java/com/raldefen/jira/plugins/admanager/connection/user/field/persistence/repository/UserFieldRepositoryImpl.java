/*
 * Stores user fields through UserFieldDAO and keeps each configuration's field order string in
 * step with them. The order is a comma-separated list of field IDs held on the Configuration
 * record. Creating a field appends its ID, and deleting one removes the ID after the field's
 * attribute values are deleted and before the record itself goes. Read methods map records through
 * Mapper, and the ordered variants sort them by each ID's position in a caller-supplied order
 * string.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@FieldDefaults(level= AccessLevel.PRIVATE, makeFinal=true)
public class UserFieldRepositoryImpl implements UserFieldRepository {
    UserFieldDAO dao;
    ConfigurationDAO configurationDAO;
    UserAttributeDAO userAttributeDAO;


    @Override
    public Optional<UserField> getField(int id) {
        return dao.get(id).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<UserField> getFieldByNameInAd(int configId, String nameInAd) {
        return dao.findOneByNameInAd(configId, nameInAd).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<UserField> getFieldByNameInJira(int configId, String nameInJira) {
        return dao.findOneByNameInJira(configId, nameInJira).map(Mapper::mapToEntity);
    }

    @Override
    public List<UserField> getAll(int configurationId) {
        return dao.getAll(configurationId).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public List<UserField> getAllSorted(int configurationId, String fieldsOrderString) {
        List<FieldAd> fields = dao.getAll(configurationId);

        return getSorted(fields, fieldsOrderString);
    }

    @Override
    public List<UserField> getFieldsOfUserType(int configurationId) {
        return dao.getFieldsOfUserType(configurationId).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public List<UserField> getFieldsByNameInJira(String nameInJira) {
        return dao.findAllByNameInJiraIgnoreCase(nameInJira).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    /**
     * Throws MissingConfigurationException before anything is written if the configuration is
     * absent. The record is saved first because its generated ID is needed for the order string,
     * and the same entity object is returned with that ID set.
     */
    @Override
    public UserField createField(UserField entity) {
        Configuration configuration = getConfiguration(entity);

        FieldAd ao = Mapper.mapToAO(entity, dao.create());
        ao.setConfiguration(configuration);

        int fieldId = dao.save(ao).getID();
        updateFieldsOrderForNewField(configuration, fieldId);

        entity.setId(fieldId);

        return entity;
    }

    @Override
    public void updateField(int fieldId, UserField entity) {
        // An unknown ID is ignored, and neither the configuration link nor the order changes,
        // because mapToAO does not touch them.
        dao.get(fieldId)
                .ifPresent(ao -> {
                    Mapper.mapToAO(entity, ao);
                    dao.save(ao);
                });
    }

    @Override
    public void deleteField(int fieldId) {
        dao.get(fieldId)
                .ifPresent(this::deleteField);
    }

    /**
     * A null configuration is skipped. With order "3,7,9" and ID 7 the result is "3,9".
     * removeElement drops only the first match, so a duplicated ID leaves one copy behind. A null
     * order becomes "", which splits to a single empty element and joins back to "".
     */
    private void updateFieldsOrderForRemovedField(Configuration configuration, int fieldId) {
        if (configuration != null) {
            String configurationFieldOrder = StringUtils.defaultString(configuration.getFieldOrder());
            String[] fieldOrder = configurationFieldOrder.split(",");

            fieldOrder = ArrayUtils.removeElement(fieldOrder, Integer.toString(fieldId));

            String newFieldOrder = String.join(",", fieldOrder);
            changeFieldOrder(configuration.getID(), newFieldOrder);
        }
    }

    @Override
    public List<UserField> getAllWithSelectCF(int configurationId) {
        return dao.findAllWithSelectCF(configurationId).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public List<UserField> getVisibleOnPanel(int configurationId, String fieldsOrder) {
        List<FieldAd> fields = dao.findAllVisibleOnPanel(configurationId);

        return getSorted(fields, fieldsOrder);
    }

    @Override
    public List<UserField> getVisibleOnHover(int configurationId, String fieldsOrder) {
        List<FieldAd> fields = dao.findAllVisibleOnHover(configurationId);

        return getSorted(fields, fieldsOrder);
    }

    @Override
    public List<UserField> getFieldsWithSelectedCfIds(int configurationId, List<Integer> selectedFieldsIds, String fieldsOrder) {
        // An empty ID list applies no filter and returns every field of the configuration.
        List<FieldAd> fields = selectedFieldsIds.isEmpty() ? dao.getAll(configurationId) : dao.findWithSelectCFFromList(configurationId, selectedFieldsIds);

        return getSorted(fields, fieldsOrder);
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        // Each field goes through the full private delete, so attribute values and order entries
        // are cleared one field at a time.
        dao.getAll(configurationId).forEach(this::deleteField);
    }

    @Override
    public void duplicateForConfiguration(int originalConfigurationId, int newConfigurationId) {
        // If the original configuration is missing, the order is null, so the fields are copied in
        // DAO order.
        String fieldsOrder = configurationDAO.get(originalConfigurationId).map(Configuration::getFieldOrder).orElse(null);
        getAllSorted(originalConfigurationId, fieldsOrder).forEach(entity -> {
            entity.setConfigurationId(newConfigurationId);
            // createField appends each new ID in turn, so the copy's order follows the original's
            // sorted sequence. It throws if the new configuration does not exist.
            createField(entity);
        });
    }

    private Configuration getConfiguration(UserField entity) {
        return configurationDAO.get(entity.getConfigurationId())
                .orElseThrow(() -> new MissingConfigurationException(entity.getConfigurationId()));
    }

    private void updateFieldsOrderForNewField(Configuration configuration, int fieldId) {
        String fieldOrder = configuration.getFieldOrder();
        // With order "3,7" and new ID 9 the result is "3,7,9"; a null or empty order gives "9".
        fieldOrder = StringUtils.isEmpty(fieldOrder) ? Integer.toString(fieldId) : fieldOrder + "," + fieldId;

        changeFieldOrder(configuration.getID(), fieldOrder);
    }

    /**
     * Reloads the configuration by ID instead of reusing the caller's instance, then saves only
     * the new order string. Throws MissingConfigurationException if the configuration is absent.
     */
    private void changeFieldOrder(int connectionId, String fieldOrder) {
        Configuration configuration = configurationDAO.get(connectionId)
                .orElseThrow(() -> new MissingConfigurationException(connectionId));
        configuration.setFieldOrder(fieldOrder);
        configurationDAO.save(configuration);
    }

    /**
     * Attribute values and the order entry are removed before the record, while its ID and
     * configuration can still be read.
     */
    private void deleteField(FieldAd ao) {
        Configuration configuration = ao.getConfiguration();
        userAttributeDAO.deleteByField(ao.getID());
        updateFieldsOrderForRemovedField(configuration, ao.getID());
        dao.delete(ao);
    }

    /**
     * Sorts the DAO list in place, so that list must be modifiable, using each ID's index in the
     * order string. An ID that is not in the string gets index -1 and comes first: with order
     * "9,3", fields 3, 5, 9 become 5, 9, 3. List.sort is stable, so such IDs keep their DAO order.
     * Empty input or a blank order leaves the DAO order.
     */
    private List<UserField> getSorted(List<FieldAd> fields, String fieldsOrderString) {
        if (!fields.isEmpty() && StringUtils.isNotBlank(fieldsOrderString)) {
            List<String> fieldsOrder = Arrays.asList(fieldsOrderString.split(","));
            fields.sort(Comparator.comparingInt(o -> fieldsOrder.indexOf(Integer.toString(o.getID()))));
        }

        return fields.stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }
}
