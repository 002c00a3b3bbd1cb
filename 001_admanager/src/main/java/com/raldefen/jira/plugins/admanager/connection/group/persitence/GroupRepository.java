/*
 * Declares the group persistence contract: lookup by database ID or by configuration plus group
 * name, a transactional upsert, and removal of every group belonging to one configuration.
 */
package com.raldefen.jira.plugins.admanager.connection.group.persitence;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;

import java.util.Optional;

public interface GroupRepository {

    Optional<Group> getGroup(int groupId);

    @Transactional
    Group createOrUpdateGroup(Group entity);

    Optional<Group> getGroup(int configurationId, String groupName);

    void deleteForConfiguration(int configurationId);
}
