/*
 * Stores a field's visibility groups through the DAO and publishes an update event after each
 * change. A save first reads the names already stored. It then inserts the names found only in the
 * requested set and deletes the names found only in the stored set, so unchanged groups are not
 * touched. Both the save path and the clear-all path end by publishing one
 * VisibilityGroupsUpdateEvent after their writes.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.Sets;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.exception.MissingUserFieldException;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.event.VisibilityGroupsUpdateEvent;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.dao.VisibilityGroupDAO;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class VisibilityGroupRepositoryImpl implements VisibilityGroupRepository {

    @ComponentImport
    private final EventPublisher eventPublisher;
    private final VisibilityGroupDAO visibilityGroupDAO;
    private final UserFieldDAO userFieldDAO;

    @Override
    public void saveVisibilityGroups(int fieldId, Set<String> pendingGroups) {
        // This snapshot is taken before any write, and both differences below are computed against
        // it.
        Set<String> savedGroups = Mapper.toStringSet(getVisibilityGroups(fieldId));

        // Creation runs first and looks up the field entity before anything else. An unknown id
        // throws MissingUserFieldException before any row is added or removed.
        createVisibilityGroups(fieldId, pendingGroups, savedGroups);
        removeVisibilityGroups(fieldId, pendingGroups, savedGroups);

        // The event is published once per save, even when the requested set equals the stored set
        // and nothing was written.
        publishUpdateEvent();
    }


    @Override
    public void removeVisibilityGroups(int fieldId) {
        // Deletes every group row for the field, which leaves it with no groups, and then
        // publishes the same update event.
        visibilityGroupDAO.removeVisibilityGroups(fieldId);

        publishUpdateEvent();
    }

    @Override
    public List<VisibilityGroup> getVisibilityGroups(int fieldId) {
        return visibilityGroupDAO.getVisibilityGroups(fieldId);
    }


    /**
     * The field entity is fetched even when there is nothing to create, so an unknown id fails
     * here in every case.
     */
    private void createVisibilityGroups(int fieldId, Set<String> pendingGroups, Set<String> savedGroups) {
        FieldAd field = getField(fieldId);

        getGroupsToCreate(pendingGroups, savedGroups)
                .forEach(group -> createVisibilityGroup(field, group));
    }

    private void removeVisibilityGroups(int fieldId, Set<String> pendingGroups, Set<String> savedGroups) {
        getGroupsToRemove(pendingGroups, savedGroups)
                .forEach(group -> removeVisibilityGroup(fieldId, group));
    }

    private Set<String> getGroupsToCreate(Set<String> pendingGroups, Set<String> savedGroups) {
        // Guava returns a live, unmodifiable view of the difference rather than a copy. For
        // example, pending {a,b} and saved {b,c} gives {a}.
        return Sets.difference(pendingGroups, savedGroups);
    }

    private Set<String> getGroupsToRemove(Set<String> pendingGroups, Set<String> savedGroups) {
        // This is the reverse difference: with pending {a,b} and saved {b,c}, the result {c} is
        // deleted.
        return Sets.difference(savedGroups, pendingGroups);
    }

    private void createVisibilityGroup(FieldAd field, String groupName) {
        // Obtains a new entity from the DAO, links it to the field and the name, and then persists
        // it with save.
        VisibilityGroup group = visibilityGroupDAO.create();
        group.setField(field);
        group.setGroupName(groupName);

        visibilityGroupDAO.save(group);
    }

    private void removeVisibilityGroup(int fieldId, String group) {
        visibilityGroupDAO.removeVisibilityGroup(fieldId, group);
    }

    private FieldAd getField(int fieldId) {
        // An absent field raises MissingUserFieldException carrying the requested id.
        return userFieldDAO.get(fieldId).orElseThrow(() -> new MissingUserFieldException(fieldId));
    }


    private void publishUpdateEvent() {
        eventPublisher.publish(new VisibilityGroupsUpdateEvent());
    }


}
