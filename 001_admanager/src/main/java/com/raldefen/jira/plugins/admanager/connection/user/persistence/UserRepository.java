/*
 * Defines the store for User entities tied to an AD configuration, and keeps the UserAd rows
 * behind it hidden except in updateUser, which takes the row to overwrite.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.rest.open.dto.UsersFilter;
import com.raldefen.jira.plugins.admanager.rest.pagination.Page;
import com.raldefen.jira.plugins.admanager.rest.pagination.PageResponse;

import java.util.List;
import java.util.Optional;

public interface UserRepository {

    @Transactional
    User createUser(User entity);

    @Transactional
    User createOrUpdateUser(User userEntity);

    Optional<User> getUser(int userId);

    Optional<User> getUser(int configurationId, String userKey);

    List<User> getAll();

    List<User> getAllForConfiguration(int configurationId);

    List<User> getAllWithUserKey(String userKey);

    /**
     * The caller supplies the existing row, so this never creates one; the entity's fields replace
     * what the row held.
     */
    @Transactional
    User updateUser(UserAd ao, User entity);

    void deleteForConfiguration(int configurationId);

    /**
     * In the implementation, names match ignoring case, and the result holds every configuration's
     * row for each matching user key.
     */
    List<User> getUsersWithAttribute(String nameInJira);

    List<User> getUsersWithoutAttribute(String nameInJira);

    /**
     * Returns one page plus paging info for users matching the filter's user keys, usernames,
     * configuration ids and configuration names.
     */
    PageResponse<User> getUsers(UsersFilter filter, Page page);
}
