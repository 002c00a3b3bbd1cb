/*
 * Lookup and delete operations for stored attribute rows. Rows can be found by field, by user
 * (string key or numeric id), by connection, or by a field's Jira name.
 */
package com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;

import java.util.List;

public interface UserAttributeDAO extends BaseDAO<UserAttr> {

    List<UserAttr> findAllByField(int fieldId);

    List<UserAttr> findAllByUserAndField(String userKey, int fieldId);

    /**
     * Same filter as the overload above, but matches the numeric user row id directly, with no
     * join.
     */
    List<UserAttr> findAllByUserAndField(int userId, int fieldId);

    List<UserAttr> findAllByUserAndConnection(String userKey, int connectionId);

    List<UserAttr> findAllByNameInJiraIgnoreCase(String nameInJira);

    List<UserAttr> findAllByValueLikeAndNameInJiraIgnoreCase(String value, String nameInJira);

    void deleteByField(int fieldId);

    void delete(List<UserAttr> attrs);

    List<UserAttr> findAllByUser(int id);

    /**
     * An empty name list means no filter: all of the user's attributes are returned.
     */
    List<UserAttr> findAllByUserAndFields(int id, List<String> allowedFields);
}
