/*
 * Lookups of stored user attribute values: for one user by field or by connection, or across users
 * by Jira-side name, optionally also matching a value.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;

import java.util.List;

public interface UserAttributeService {

    List<UserAttribute> getAttributesForUser(int fieldId, String userKey);

    List<UserAttribute> getAttributesForConnectionForUser(int connectionId, String userKey);

    List<UserAttribute> findAllByNameInJiraIgnoreCase(String nameInJira);

    List<UserAttribute> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira);

}
