/*
 * Declares read-only lookups of user fields, which the implementation limits to fields the current
 * user may see. Order strings are comma-separated field IDs used to sort results.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.service;

import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import java.util.List;
import java.util.Optional;

public interface UserFieldService {

    Optional<UserField> getField(int id);

    Optional<UserField> getFieldByNameInAd(int configId, String nameInAd);

    List<UserField> getAllSorted(int configurationId, String fieldOrder);

    List<UserField> getVisibleOnPanel(int configurationId, String fieldOrder);

    List<UserField> getVisibleOnHover(int configurationId, String fieldOrder);

    List<UserField> getFieldsWithSelectedCfIds(int configurationId, List<Integer> selectedFieldsIds, String fieldsOrder);
}
