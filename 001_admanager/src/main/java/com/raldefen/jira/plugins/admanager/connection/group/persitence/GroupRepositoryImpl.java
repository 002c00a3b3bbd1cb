/*
 * Stores groups through Active Objects DAOs and converts the GroupAd rows to Group entities with
 * Mapper. Writes are upserts keyed on configuration ID plus group name, so saving the same pair
 * twice updates one row instead of adding a second. Deleting a configuration's groups walks its
 * group rows and removes each group's attribute rows before the group row itself.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.dao.GroupAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.dao.GroupDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;

import jakarta.inject.Inject;

import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Inject))
public class GroupRepositoryImpl implements GroupRepository {

    private final GroupDAO dao;
    private final GroupAttributeDAO groupAttributeDAO;
    private final ConfigurationDAO configurationDAO;


    @Override
    public Optional<Group> getGroup(int groupId) {
        return dao.get(groupId).map(Mapper::mapToEntity);
    }

    @Override
    public Group createOrUpdateGroup(Group entity) {
        // Reuses the row matched on configuration and name, and creates a new one only when none
        // matches; the entity's own id is not used, so a changed group name yields a new row
        // rather than a rename.
        GroupAd ao = dao.findGroup(entity.getConfigurationId(), entity.getGroupName()).orElseGet(dao::create);
        // Fails with MissingConfigurationException when the configuration ID has no stored row.
        Configuration configuration = getConfiguration(entity);

        ao.setGroupDn(entity.getGroupDn());
        ao.setGroupName(entity.getGroupName());
        ao.setConfiguration(configuration);
        ao = dao.save(ao);
        // The caller's entity is changed and returned; its id now holds the database ID of the
        // saved row.
        entity.setId(ao.getID());
        return entity;
    }

    @Override
    public Optional<Group> getGroup(int configurationId, String groupName) {
        return dao.findGroup(configurationId, groupName).map(Mapper::mapToEntity);
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        dao.getAllForConfiguration(configurationId).forEach(this::deleteGroup);
    }

    private void deleteGroup(GroupAd group) {
        // Attribute rows go first, so no attribute is left pointing at a removed group.
        groupAttributeDAO.getForGroup(group.getID()).forEach(groupAttributeDAO::delete);
        dao.delete(group);
    }

    private Configuration getConfiguration(Group entity) {
        return configurationDAO.get(entity.getConfigurationId()).orElseThrow(() -> new MissingConfigurationException(entity.getConfigurationId()));
    }
}
