/*
 * Connects the plain group field entity to its Active Objects rows. Reads map rows through Mapper.
 * Writes first resolve the configuration named by the entity, then copy the values and the
 * configuration link onto a row and save it. Deleting a field first removes the group attributes
 * that point at it. Duplication reuses the read path and createField.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.dao.GroupAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao.GroupFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import static com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.Mapper.mapToAO;
import static java.util.stream.Collectors.toList;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class GroupFieldRepositoryImpl implements GroupFieldRepository {

    private final GroupFieldDAO dao;
    private final GroupAttributeDAO groupAttributeDAO;
    private final ConfigurationDAO configurationDAO;

    @Override
    public Optional<GroupField> getField(int id) {
        return dao.get(id).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<GroupField> getField(int configId, String nameInAd) {
        return dao.findOneByNameInAd(configId, nameInAd).map(Mapper::mapToEntity);
    }

    @Override
    public List<GroupField> getFieldsForConfiguration(int configurationId) {
        return dao.getForConfiguration(configurationId).stream()
                .map(Mapper::mapToEntity)
                .collect(toList());
    }

    @Override
    public GroupField createField(GroupField entity) {
        // The configuration is resolved before dao.create, so a missing configuration throws
        // MissingConfigurationException before any row is created.
        Configuration configuration = getConfiguration(entity);
        com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField ao = dao.create();
        // mapToAO sets only the names and the flag, so the configuration must be set separately
        // before the save.
        mapToAO(entity, ao);
        ao.setConfiguration(configuration);
        dao.save(ao);
        // Writes the generated id into the caller's object and returns that same object.
        entity.setId(ao.getID());

        return entity;
    }

    @Override
    public GroupField updateField(int fieldId, GroupField entity) {
        // An unknown fieldId saves nothing, yet the unchanged entity is still returned. Its id is
        // not compared with fieldId.
        dao.get(fieldId).ifPresent(ao -> {
            Configuration configuration = getConfiguration(entity);
            mapToAO(entity, ao);
            ao.setConfiguration(configuration);
            dao.save(ao);
        });

        return entity;
    }

    @Override
    public void deleteField(int fieldId) {
        // Does nothing for an unknown id. The private overload performs the cascade.
        dao.get(fieldId).ifPresent(this::deleteField);
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        // Each row passes through the private overload, so its attributes are removed first.
        dao.getForConfiguration(configurationId).forEach(this::deleteField);
    }

    @Override
    public void duplicateForConfiguration(int originalConfigurationId, int newConfigurationId) {
        // Each entity is freshly mapped from a row of the original configuration. Repointing it
        // and passing it to createField inserts a new row and overwrites the entity's id with the
        // new one.
        getFieldsForConfiguration(originalConfigurationId).forEach(entity -> {
            entity.setConfigurationId(newConfigurationId);
            createField(entity);
        });
    }

    private void deleteField(com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField field) {
        // Attributes that reference the field are deleted before the field itself, so none are
        // left pointing at a removed row.
        groupAttributeDAO.getForField(field.getID()).forEach(groupAttributeDAO::delete);
        dao.delete(field);
    }

    private Configuration getConfiguration(GroupField entity) {
        // Throws with the requested id when the configuration does not exist. For example,
        // configurationId 3 yields MissingConfigurationException(3).
        return configurationDAO.get(entity.getConfigurationId())
                .orElseThrow(() -> new MissingConfigurationException(entity.getConfigurationId()));
    }
}
