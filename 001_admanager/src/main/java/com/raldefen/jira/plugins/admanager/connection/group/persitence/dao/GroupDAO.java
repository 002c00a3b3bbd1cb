/*
 * DAO contract for group rows beyond the base operations: lookup by configuration and name,
 * listing a configuration's groups, and bulk deletion.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;

import java.util.List;
import java.util.Optional;

public interface GroupDAO extends BaseDAO<GroupAd> {

    Optional<GroupAd> findGroup(int configurationId, String groupName);

    void deleteForConfiguration(int configurationId);

    List<GroupAd> getAllForConfiguration(int configurationId);
}
