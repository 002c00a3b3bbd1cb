/*
 * Reads and writes user attribute values through the attribute DAO, converts raw records to
 * UserAttribute entities with Mapper, and resolves the linked user and field through their own
 * DAOs when creating. The update methods reconcile a user's values for one field. They copy the
 * existing values into a working list of id/value pairs. Each requested value then either claims
 * its matching entries from that list or causes a new record. Whatever stays unclaimed is deleted
 * afterwards. The single-value update and both list updates share this path.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.exception.MissingUserFieldException;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.exception.MissingUserException;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Inject))
public class UserAttributeRepositoryImpl implements UserAttributeRepository {
    private final UserAttributeDAO dao;

    private final UserFieldDAO userFieldDAO;
    private final UserDAO userDAO;

    @Override
    public UserAttribute createAttribute(UserAttribute entity) {
        UserAttr ao = dao.create();
        // Field and user are looked up by the entity's ids. An unknown id throws
        // MissingUserFieldException or MissingUserException before save is called.
        ao.setField(getField(entity));
        ao.setUserAd(getUserAd(entity));
        ao.setAttrValue(entity.getAttrValue());
        ao = dao.save(ao);
        // The id comes from the record that save returns. The caller's entity is changed in place
        // and returned, not copied.
        entity.setId(ao.getID());
        return entity;
    }

    @Override
    public List<UserAttribute> getAttributes(int fieldId) {
        return Mapper.mapToEntities(dao.findAllByField(fieldId));
    }

    @Override
    public List<UserAttribute> getAttributes(int fieldId, String userKey) {
        return Mapper.mapToEntities(dao.findAllByUserAndField(userKey, fieldId));
    }

    @Override
    public List<UserAttribute> getAttributes(int fieldId, int userId) {
        return Mapper.mapToEntities(dao.findAllByUserAndField(userId, fieldId));
    }

    @Override
    public List<UserAttribute> getAttributesForConnection(int configurationId, String userKey) {
        return Mapper.mapToEntities(dao.findAllByUserAndConnection(userKey, configurationId));
    }

    @Override
    public List<UserAttribute> findAllByNameInJiraIgnoreCase(String nameInJira) {
        return Mapper.mapToEntities(dao.findAllByNameInJiraIgnoreCase(nameInJira));
    }

    @Override
    public List<UserAttribute> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira) {
        return Mapper.mapToEntities(dao.findAllByValueLikeAndNameInJiraIgnoreCase(value, nameInJira));
    }

    @Override
    public List<UserAttribute> getAttributesByUser(int userId) {
        return Mapper.mapToEntities(dao.findAllByUser(userId));
    }

    @Override
    public List<UserAttribute> getAttributesByUserAndFields(int userId, List<String> fields) {
        return Mapper.mapToEntities(dao.findAllByUserAndFields(userId, fields));
    }

    @Override
    public List<UserAttribute> getAttributes(int configurationId, String userKey, String fieldNameInAd) {
        // If the configuration has no field with that AD name, the result is an empty list, not an
        // error.
        List<UserAttr> userAttrs = userFieldDAO.findOneByNameInAd(configurationId, fieldNameInAd)
                .map(userField -> dao.findAllByUserAndField(userKey, userField.getID()))
                .orElseGet(Collections::emptyList);

        return Mapper.mapToEntities(userAttrs);
    }

    @Override
    public void updateUserAttribute(int userId, int fieldId, String attrValue) {
        // The value is wrapped as a one-element list, so the reconciliation deletes every other
        // value the user had for this field.
        updateUserAttributes(userId, fieldId, Collections.singletonList(attrValue));
    }

    @Override
    public void updateUserAttributes(int userId, int fieldId, List<String> values) {
        // A snapshot of the user's current rows for the field as id/value pairs. The next two
        // steps consume it.
        List<Attribute> modifiableAttributes = dao.findAllByUserAndField(userId, fieldId).stream()
                .map(Attribute::of)
                .collect(Collectors.toList());

        // Order matters here. Creation removes matched entries from the list first, so only old
        // values that were not requested remain for deletion. Example: stored {a, b} and requested
        // {b, c} keeps b, creates c and deletes a.
        createNewAttributes(userId, fieldId, values, modifiableAttributes);
        removeSurplusAttributes(modifiableAttributes);
    }

    @Override
    public void updateUserAttributes(int userId, int fieldId, List<UserAttribute> savedAttributes, List<String> values) {
        // No lookup is made here. The caller's list alone decides which existing rows are kept and
        // which are deleted.
        List<Attribute> modifiableAttributes = savedAttributes.stream()
                .map(Attribute::of)
                .collect(Collectors.toList());

        createNewAttributes(userId, fieldId, values, modifiableAttributes);
        removeSurplusAttributes(modifiableAttributes);
    }

    @Override
    public void removeUserAttributes(List<UserAttribute> attrs) {
        attrs.forEach(attr -> dao.delete(attr.getId()));
    }

    @Override
    public void removeUserAttributes(int userId) {
        // Loads every row of the user, across all fields, and passes the whole list to the DAO in
        // a single delete call.
        dao.delete(dao.findAllByUser(userId));
    }

    private void createNewAttributes(int userId, int fieldId, List<String> values, List<Attribute> savedAttributes) {
        values.forEach(value -> createAttributeIfDoesntExist(userId, fieldId, savedAttributes, value));
    }

    private void removeSurplusAttributes(List<Attribute> savedAttributes) {
        savedAttributes.forEach(attr -> dao.delete(attr.getId()));
    }

    private void createAttributeIfDoesntExist(int userId, int fieldId, List<Attribute> savedAttributes, String value) {
        // removeIf takes out every saved entry equal to the value, which marks those entries as
        // kept; Objects.equals also matches null to null. New rows are not added to this list. So
        // a value requested twice that matched one saved row keeps that row and creates one more
        // row.
        boolean attributeExists = savedAttributes.removeIf(userAttr -> Objects.equals(userAttr.getValue(), value));

        if(!attributeExists) {
            createUserAttribute(userId, fieldId, value);
        }
    }

    private void createUserAttribute(int userId, int fieldId, String value) {
        UserAttribute userAttribute = UserAttribute.builder()
                .userId(userId)
                .fieldId(fieldId)
                .attrValue(value)
                .build();
        createAttribute(userAttribute);
    }

    private UserAd getUserAd(UserAttribute entity) {
        return userDAO.get(entity.getUserId()).orElseThrow(() -> new MissingUserException(entity.getUserId()));
    }

    private FieldAd getField(UserAttribute entity) {
        return userFieldDAO.get(entity.getFieldId()).orElseThrow(() -> new MissingUserFieldException(entity.getFieldId()));
    }

    /**
     * An id/value pair, so that both caller-supplied entities and raw DAO records can feed the
     * same reconciliation list.
     */
    @AllArgsConstructor
    @Getter
    private static class Attribute {
        private int id;
        private String value;

        public static Attribute of(UserAttribute userAttribute) {
            return new Attribute(userAttribute.getId(), userAttribute.getAttrValue());
        }

        public static Attribute of(UserAttr userAttribute) {
            return new Attribute(userAttribute.getID(), userAttribute.getAttrValue());
        }
    }
}
