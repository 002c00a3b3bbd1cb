/*
 * Stores and queries AD-linked user rows through UserDAO, and turns each UserAd row into a User
 * with Mapper on the way out. Writes first check that the configuration exists, then either create
 * a row or overwrite the one that already holds the same configuration id and user key. Deleting a
 * configuration's users removes each user's attribute rows through UserAttributeDAO before the
 * user row. Paged lookups turn filter names into keys and ids through Jira's UserManager and
 * ConfigurationDAO, count the matches, and fetch a page only when that count is above zero.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.exception.MissingConfigurationException;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.UserAttributeService;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.rest.open.dto.UsersFilter;
import com.raldefen.jira.plugins.admanager.rest.pagination.Page;
import com.raldefen.jira.plugins.admanager.rest.pagination.PageInfo;
import com.raldefen.jira.plugins.admanager.rest.pagination.PageResponse;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import net.java.ao.Entity;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Component
public class UserRepositoryImpl implements UserRepository {

    private final UserDAO dao;
    private final UserAttributeDAO userAttributeDAO;
    private final UserAttributeService userAttributeService;
    private final ConfigurationDAO configurationDAO;
    @ComponentImport
    private final UserManager userManager;

    @Override
    public User createUser(User entity) {
        // An unknown configuration id fails with MissingConfigurationException before any row is
        // created.
        if (!configurationDAO.exists(entity.getConfigurationId())) {
            throw new MissingConfigurationException(entity.getConfigurationId());
        }
        UserAd ao = dao.create();
        ao.setUserKey(entity.getUserKey());
        ao.setLongUserDn(entity.getUserDn());
        ao.setConfigurationId(entity.getConfigurationId());
        // The saved row's generated ID is written back into the entity that was passed in, and
        // that same instance is returned.
        ao = dao.save(ao);
        entity.setId(ao.getID());
        return entity;
    }

    @Override
    public User createOrUpdateUser(User userEntity) {
        // The pair of configuration id and user key decides the path: a row found by it is
        // overwritten through updateUser, otherwise createUser adds a new row. Calling twice with
        // the same pair therefore does not add a second row.
        return getUserAd(userEntity.getConfigurationId(), userEntity.getUserKey())
                .map(ao -> updateUser(ao, userEntity))
                .orElseGet(() -> createUser(userEntity));
    }

    @Override
    public Optional<User> getUser(int userId) {
        return dao.get(userId).map(Mapper::mapToEntity);
    }

    @Override
    public Optional<User> getUser(int configurationId, String userKey) {
        return dao.findByConfigurationAndUser(configurationId, userKey).map(Mapper::mapToEntity);
    }

    @Override
    public List<User> getAll() {
        return dao.getAll().stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public List<User> getAllForConfiguration(int configurationId) {
        return dao.getAllForConfig(configurationId).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public List<User> getAllWithUserKey(String userKey) {
        return dao.findAllWithUserKey(userKey).stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public User updateUser(UserAd ao, User entity) {
        // After saving, the row's ID is copied back, so an entity passed in without an id comes
        // back with one.
        Mapper.mapToAO(entity, ao);
        dao.save(ao);
        entity.setId(ao.getID());
        return entity;
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        // Each row goes through deleteUser, so its attribute rows are removed before the user row
        // itself.
        dao.getAllForConfig(configurationId).forEach(this::deleteUser);
    }

    @Override
    public List<User> getUsersWithAttribute(String nameInJira) {
        // Attribute names are matched ignoring case. Each attribute's owning user is then expanded
        // to every user row with the same key, across configurations.
        List<UserAttribute> attributes = userAttributeService.findAllByNameInJiraIgnoreCase(nameInJira);
        return getUsersByAttributes(attributes);
    }

    @Override
    public List<User> getUsersWithoutAttribute(String nameInJira) {
        // These ids come from getUsersWithAttribute, so a user in any configuration that shares a
        // key with an attribute owner is excluded too.
        List<Integer> usersIds = getUsersWithAttribute(nameInJira).stream().map(User::getId)
                .collect(Collectors.toList());
        // An empty id list would give an empty NOT IN list, so when nothing matches, every user
        // row is returned instead.
        List<UserAd> results = !usersIds.isEmpty() ? dao.getUsersNotIn(usersIds) : dao.getAll();

        return results.stream().map(Mapper::mapToEntity).collect(Collectors.toList());
    }

    @Override
    public PageResponse<User> getUsers(UsersFilter filter, Page page) {
        // Example: userkeys {a}, usernames [bob] resolving to key b, configurationIds [1], and
        // configurationNames [X] with id 3 give keys {a, b} and configs {1, 3}. Both sets then
        // feed one count and one page query.
        Set<String> keys = getUsersKeys(filter);
        Set<Integer> configs = getConfigsIds(filter);
        int resultsCount = dao.countUsersIn(keys, configs);
        // A zero count skips the page query and returns an empty list, while PageInfo still
        // receives the count.
        List<User> result = resultsCount > 0 ? getUsers(page, keys, configs) : Collections.emptyList();
        return new PageResponse<>(result, PageInfo.from(page, resultsCount));
    }

    private Set<String> getUsersKeys(UsersFilter filter) {
        // Copying into a HashSet merges the explicit keys with the keys resolved from usernames
        // and drops duplicates.
        Set<String> keys = new HashSet<>(filter.getUserkeys());
        keys.addAll(toUserKeys(filter.getUsernames()));
        return keys;
    }

    private Set<Integer> getConfigsIds(UsersFilter filter) {
        Set<Integer> configs = new HashSet<>(filter.getConfigurationIds());
        configs.addAll(toConfigsIds(filter.getConfigurationNames()));
        return configs;
    }

    private List<User> getUsers(Page page, Set<String> keys, Set<Integer> configs) {
        return dao.getUsersIn(keys, configs, page).stream()
                .map(Mapper::mapToEntity)
                .collect(Collectors.toList());
    }

    private List<String> toUserKeys(List<String> usernames) {
        // Names that yield a null user are dropped; each remaining user adds its Jira user key.
        return usernames.stream().map(userManager::getUserByNameEvenWhenUnknown).filter(Objects::nonNull)
                .map(ApplicationUser::getKey).collect(Collectors.toList());
    }

    private List<Integer> toConfigsIds(List<String> configsNames) {
        return configsNames.stream().map(this::getConfigurationId).collect(Collectors.toList());
    }

    private int getConfigurationId(String configurationName) {
        // A name with no configuration maps to 0 instead of being dropped. The configuration set
        // is therefore non-empty, and its IN clause stays in the query.
        return configurationDAO.getByName(configurationName).map(Entity::getID).orElse(0);
    }

    private List<User> getUsersByAttributes(List<UserAttribute> attributes) {
        // Attributes whose user id finds no row are skipped. The result is not deduplicated, so a
        // user that owns two matching attributes adds its rows twice.
        return attributes.stream()
                .map(userAttribute -> getUser(userAttribute.getUserId()))
                .filter(Optional::isPresent).map(Optional::get)
                .map(user -> getAllWithUserKey(user.getUserKey()))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    private void deleteUser(UserAd user) {
        // Attribute rows are deleted first because each one refers to this user by its ID.
        userAttributeDAO.findAllByUser(user.getID()).forEach(userAttributeDAO::delete);
        dao.delete(user);
    }

    private Optional<UserAd> getUserAd(int configurationId, String userKey) {
        return dao.findByConfigurationAndUser(configurationId, userKey);
    }
}
