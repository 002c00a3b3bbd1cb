/*
 * Implements attribute storage on top of DAOs. Rows are written through the attribute DAO after
 * their field and group rows are resolved through the other two DAOs. Each query result is
 * converted with Mapper. Updating works as a diff between stored rows and wanted values: matches
 * are kept, missing values are created and the leftover rows are deleted.
 */
package com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.dao.GroupAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.entity.GroupAttribute;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao.GroupFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.exception.MissingGroupFieldException;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.dao.GroupDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.exception.MissingGroupException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class GroupAttributeRepositoryImpl implements GroupAttributeRepository {

    GroupAttributeDAO dao;
    GroupFieldDAO groupFieldDAO;
    GroupDAO groupDAO;

    @Override
    public GroupAttribute createAttribute(final GroupAttribute entity) {
        // A fresh row is created first and then filled and saved; the caller's entity is given the
        // new id and returned as the same object.
        var ao = dao.create();
        final var id = saveAttribute(entity, ao);
        entity.setId(id);
        return entity;
    }

    @Override
    public void updateAttributes(final int groupId,
                                 final int fieldId,
                                 final List<String> values) {
        // Copied into a new list because matching rows are removed from it while values are
        // processed; whatever remains afterwards is the surplus.
        final List<GroupAttributeAO> groupAttrsForField = new ArrayList<>(dao.findByGroupAndField(groupId, fieldId));
        // Must run before the removal step, since it is what strips the rows that are still wanted
        // out of the list.
        createNewAttributes(groupId, fieldId, values, groupAttrsForField);
        removeSurplusAttributes(groupAttrsForField);
    }

    @Override
    public List<GroupAttribute> getByGroupAndConnection(final String groupNameInAd,
                                                        final int connectionId) {
        // The mapper reads the group and field ids straight from each row, so every returned row
        // must have both relations set.
        return dao.findByGroupAndConnection(groupNameInAd, connectionId).stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    @Override
    public List<GroupAttribute> getByGroupAndField(final String groupNameInAd, final int fieldId) {
        return dao.findByGroupAndField(groupNameInAd, fieldId).stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    @Override
    public List<GroupAttribute> getByGroupAndField(final String groupNameInAd,
                                                   final int connectionId,
                                                   final String fieldNameInJira) {
        return dao.findByGroupAndField(groupNameInAd, connectionId, fieldNameInJira).stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    private int saveAttribute(final GroupAttribute entity,
                              GroupAttributeAO ao) {
        ao.setValue(entity.getValue());
        // The field is resolved before the group, so when both ids are unknown the missing-field
        // exception is the one thrown.
        ao.setField(getField(entity));
        ao.setGroupAd(getGroupAd(entity));
        // The id is taken from the row that save returns, not from the row that was passed in.
        ao = dao.save(ao);
        return ao.getID();
    }

    /**
     * Throws MissingGroupFieldException with the id when no field row exists, which aborts the
     * save.
     */
    private GroupField getField(final GroupAttribute entity) {
        return groupFieldDAO.get(entity.getFieldId())
                .orElseThrow(() -> new MissingGroupFieldException(entity.getFieldId()));
    }

    /**
     * Throws MissingGroupException with the id when no group row exists.
     */
    private GroupAd getGroupAd(final GroupAttribute entity) {
        return groupDAO.get(entity.getGroupId())
                .orElseThrow(() -> new MissingGroupException(entity.getGroupId()));
    }

    private void createNewAttributes(final int groupId,
                                     final int fieldId,
                                     final List<String> values,
                                     final List<GroupAttributeAO> attrsForField) {
        // Values are handled in list order. Each new row goes through createAttribute, so new rows
        // also pass the field and group checks.
        values.forEach(value -> createAttributeIfDoesntExist(groupId, fieldId, attrsForField, value));
    }

    private void removeSurplusAttributes(final List<GroupAttributeAO> attrsForField) {
        attrsForField.forEach(dao::delete);
    }

    private void createAttributeIfDoesntExist(final int groupId,
                                              final int fieldId,
                                              final List<GroupAttributeAO> attrsForField,
                                              final String value) {
        // removeIf drops every stored row whose value equals this one, and null is compared
        // safely. For example, stored [a, b, b] with values [b, c]: b removes both b rows, c
        // matches nothing and is created, and the remaining a is deleted. New rows are never added
        // to this list, so a value repeated in the input with no stored match is created once per
        // occurrence.
        final boolean attributeExists = attrsForField.removeIf(attribute -> Objects.equals(attribute.getValue(), value));
        if (!attributeExists) {
            createGroupAttribute(groupId, fieldId, value);
        }
    }

    private void createGroupAttribute(final int groupId, final int fieldId, final String value) {
        var groupAttribute = GroupAttribute.builder()
                .groupId(groupId)
                .fieldId(fieldId)
                .value(value)
                .build();
        createAttribute(groupAttribute);
    }
}
