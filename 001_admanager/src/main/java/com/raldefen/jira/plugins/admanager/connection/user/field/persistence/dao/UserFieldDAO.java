/*
 * Query contract for FieldAd records. Most finders are scoped to one configuration id, but
 * findAllByNameInJiraIgnoreCase searches across all configurations. Single-match lookups return
 * Optional.
 */
package com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;

import java.util.List;
import java.util.Optional;

public interface UserFieldDAO extends BaseDAO<FieldAd> {

    List<FieldAd> getAll(int configurationId);

    Optional<FieldAd> findOneByNameInAd(int configurationId, String name);

    Optional<FieldAd> findOneByNameInJira(int configurationId, String name);

    List<FieldAd> findAllByNameInJiraIgnoreCase(String name);

    List<FieldAd> getFieldsOfUserType(int configurationId);

    List<FieldAd> findAllWithSelectCF(int configurationId);

    List<FieldAd> findAllVisibleOnPanel(int configurationId);

    List<FieldAd> findAllVisibleOnHover(int configurationId);

    /**
     * Returns only fields of that configuration whose ids are in the list and that have a select
     * custom field set.
     */
    List<FieldAd> findWithSelectCFFromList(int configurationId, List<Integer> selectedFieldsIds);
}
