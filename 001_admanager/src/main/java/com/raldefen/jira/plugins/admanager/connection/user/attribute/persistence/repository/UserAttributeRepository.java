/*
 * Declares storage operations for user attribute values: creation, lookups by field, user,
 * connection configuration or Jira-side name, replacement of a user's values for one field, and
 * removal. Creation and the three update operations carry the Transactional annotation; the
 * lookups and removals do not.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;

import java.util.List;

public interface UserAttributeRepository {
    @Transactional
    UserAttribute createAttribute(UserAttribute entity);

    List<UserAttribute> getAttributes(int fieldId);

    List<UserAttribute> getAttributes(int fieldId, String userKey);

    List<UserAttribute> getAttributes(int fieldId, int userId);

    List<UserAttribute> getAttributesForConnection(int configurationId, String userKey);

    List<UserAttribute> findAllByNameInJiraIgnoreCase(String nameInJira);

    List<UserAttribute> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira);

    List<UserAttribute> getAttributesByUser(int userId);

    List<UserAttribute> getAttributesByUserAndFields(int userId, List<String> fields);

    List<UserAttribute> getAttributes(int configurationId, String userKey, String fieldNameInAd);

    @Transactional
    void updateUserAttribute(int userId, int fieldId, String value);

    @Transactional
    void updateUserAttributes(int userId, int fieldId, List<String> values);

    /**
     * Works like the two-argument list update, but it takes savedAttributes from the caller as the
     * current state of the user's values for the field, instead of reading them from storage.
     */
    @Transactional
    void updateUserAttributes(int userId, int fieldId, List<UserAttribute> savedAttributes, List<String> values);

    void removeUserAttributes(List<UserAttribute> attrs);

    void removeUserAttributes(int userId);
}
