/*
 * Data access for group field rows. On top of the base operations, it looks up one row by either
 * name within a configuration, or lists every row of a configuration.
 */
package com.raldefen.jira.plugins.admanager.connection.group.field.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;

import java.util.List;
import java.util.Optional;

public interface GroupFieldDAO extends BaseDAO<GroupField> {
    Optional<GroupField> findOneByNameInAd(int configurationId, String nameInAd);

    /**
     * Takes a boxed Integer configuration id, where the other lookups take an int.
     */
    Optional<GroupField> findOneByNameInJira(Integer configurationId, String nameInJira);

    List<GroupField> getForConfiguration(int configurationId);
}
