/*
 * Declares the UserAd queries the repository needs on top of BaseDAO: lookup by configuration and
 * key, by key alone and by configuration, exclusion by id, and key and configuration filtering
 * with a matching count.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.rest.pagination.Page;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface UserDAO extends BaseDAO<UserAd> {

    Optional<UserAd> findByConfigurationAndUser(int configurationId, String userKey);

    List<UserAd> findAllWithUserKey(String userKey);

    List<UserAd> getAllForConfig(int configurationId);

    void deleteForConfiguration(int configurationId);

    List<UserAd> getUsersNotIn(List<Integer> usersIds);

    /**
     * getUsersIn and countUsersIn take the same two filters, so the count can size the page info
     * for the page that is read.
     */
    List<UserAd> getUsersIn(Collection<String> usersKeys, Collection<Integer> configs, Page page);

    int countUsersIn(Collection<String> usersKeys, Collection<Integer> configs);
}
