/*
 * Serves domain Configuration entities on top of the ActiveObjects DAO, using Mapper to convert in
 * both directions. Most writes load the stored record by ID and quietly do nothing when it is
 * missing; changeFieldOrder and copyConfiguration throw MissingConfigurationException instead.
 * Deleting and copying a configuration reach into the user, group, field and visibility-group
 * repositories. This keeps the dependent rows in step with the configuration record.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.GroupRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ConfigurationRepositoryImpl implements ConfigurationRepository {

    private final ConfigurationDAO dao;
    private final UserFieldRepository userFieldRepository;
    private final GroupFieldRepository groupFieldRepository;
    private final GroupRepository groupRepository;
    private final UserRepository userRepository;
    private final VisibilityGroupRepository visibilityGroupRepository;

    @Override
    public List<Configuration> getConfigurations() {
        return dao.getAll().stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    @Override
    public List<Configuration> getEnabledConfigurations() {
        return dao.getAllEnabled().stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<Configuration> getConfiguration(int id) {
        return dao.get(id).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<Configuration> getConfiguration(String name) {
        return dao.getByName(name).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<Configuration> getFirstConfiguration() {
        return dao.getFirst().map(Mapper::mapToEntity);
    }

    @Override
    public Configuration createConfiguration(Configuration entity) {
        // Fills a freshly created AO record from the entity and saves it. The generated ID is then
        // written back onto the caller's own entity object, which is what gets returned.
        com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration configuration = Mapper.mapToAo(entity,
                dao.create());
        configuration = dao.save(configuration);
        entity.setId(configuration.getID());
        return entity;
    }

    @Override
    public Configuration updateConfiguration(int configurationId, Configuration entity) {
        // When no record has this ID, nothing is saved and the entity comes back with its ID
        // unchanged. Mapper does not write field order or last synchronization date, so an update
        // keeps the stored values of both.
        dao.get(configurationId).ifPresent(configuration -> {
            com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration modified = Mapper.mapToAo(entity,
                    configuration);
            entity.setId(modified.getID());
            dao.save(modified);
        });
        return entity;
    }

    @Override
    public void updateLastSynchronizationDate(int configurationId, Date date) {
        // This is the path for changing the last synchronization date, since a general update
        // leaves that column alone. An unknown ID is ignored.
        dao.get(configurationId).ifPresent(configuration -> {
            configuration.setLastSynchDate(date);
            dao.save(configuration);
        });
    }

    @Override
    public void enableConfiguration(int id) {
        dao.get(id).ifPresent(configuration -> {
            configuration.setEnabled(true);
            dao.save(configuration);
        });
    }

    @Override
    public void disableConfiguration(int id) {
        dao.get(id).ifPresent(configuration -> {
            configuration.setEnabled(false);
            dao.save(configuration);
        });
    }

    @Override
    public void deleteConfiguration(int id) {
        // Deletion runs in this order: stored user and group data, then field definitions with
        // their visibility groups, and finally the configuration record itself.
        dao.get(id).ifPresent(configuration -> {
            deleteData(id);
            deleteFields(id);
            dao.delete(configuration);
        });
    }

    @Override
    public void changeFieldOrder(int id, String fieldOrder) {
        // Unlike the other setters, this one throws for an unknown ID instead of doing nothing.
        com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration configuration = dao.get(id)
                .orElseThrow(() -> new MissingConfigurationException(id));
        configuration.setFieldOrder(fieldOrder);
        dao.save(configuration);
    }

    @Override
    public boolean doesConfigurationExist(int id) {
        return dao.get(id).isPresent();
    }

    @Override
    public Configuration copyConfiguration(int originalId, String newConfigurationName) {
        // Loads the original as an entity, renames it and saves it as a new record.
        // createConfiguration replaces the ID with the new one. Field order and last
        // synchronization date are not copied, because Mapper does not write them.
        Configuration configuration = getConfigurationOrThrow(originalId);
        configuration.setName(newConfigurationName);
        configuration = createConfiguration(configuration);
        // Duplicates the original's user and group field definitions under the new configuration's
        // ID.
        userFieldRepository.duplicateForConfiguration(originalId, configuration.getId());
        groupFieldRepository.duplicateForConfiguration(originalId, configuration.getId());
        return configuration;
    }

    @Override
    public void deleteData(int id) {
        // Removes only the users and groups stored for this configuration. The configuration and
        // its field definitions stay.
        userRepository.deleteForConfiguration(id);
        groupRepository.deleteForConfiguration(id);
    }

    private Configuration getConfigurationOrThrow(int originalId) {
        return getConfiguration(originalId).orElseThrow(() -> new MissingConfigurationException(originalId));
    }

    private void deleteFields(int id) {
        // Visibility groups are keyed by user field ID, so they are cleared for each field before
        // the user fields themselves are deleted.
        userFieldRepository.getAll(id).forEach(field -> visibilityGroupRepository.removeVisibilityGroups(field.getId()));
        userFieldRepository.deleteForConfiguration(id);
        groupFieldRepository.deleteForConfiguration(id);
    }
}
