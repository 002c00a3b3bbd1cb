/*
 * Runs the Active Objects queries behind UserDAO for UserAd rows. WHERE clauses are built from the
 * column-name constants with ? placeholders, and values are passed as separate arguments. Filter
 * queries join an optional USER_KEY IN clause and an optional CONFIGURATION_ID IN clause with AND;
 * when both sets are empty, the query has no WHERE at all. Paged reads are ordered by ID, so
 * consecutive offsets walk the rows in a fixed order.
 */
package com.raldefen.jira.plugins.admanager.connection.user.persistence.dao;

import static com.raldefen.jira.plugins.admanager.ao.ActiveObjectsUtils.createPlaceholders;
import static java.lang.String.format;

import com.raldefen.jira.plugins.admanager.ao.BaseDAOImpl;
import com.raldefen.jira.plugins.admanager.ao.EnhancedActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.rest.pagination.Page;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class UserDAOImpl extends BaseDAOImpl<UserAd> implements UserDAO {

    private static final String LONG_USER_DN = "LONG_USER_DN";
    private static final String USER_KEY = "USER_KEY";
    private static final String CONFIGURATION_ID = "CONFIGURATION_ID";
    private static final Class<UserAd> type = UserAd.class;

    @Inject
    public UserDAOImpl(EnhancedActiveObjects ao) {
        super(ao);
    }


    @Override
    protected Class<UserAd> getType() {
        return type;
    }

    @Override
    public Optional<UserAd> findByConfigurationAndUser(int configurationId, String userKey) {
        // Arguments follow placeholder order: the configuration id, then the user key.
        return ao.findOne(type, Query.select().where(format("%s = ? AND %s = ?", CONFIGURATION_ID, USER_KEY),
                configurationId,
                userKey));
    }

    @Override
    public List<UserAd> findAllWithUserKey(String userKey) {
        // There is no configuration condition, so rows from every configuration with this key are
        // returned.
        return ao.findAll(type, Query.select().where(format("%s = ? ", USER_KEY),
                userKey));
    }

    @Override
    public List<UserAd> getAllForConfig(int configurationId) {
        return ao.findAll(type, Query.select().where(format("%s = ?", CONFIGURATION_ID),
                configurationId));
    }

    @Override
    public void deleteForConfiguration(int configurationId) {
        // Removes the configuration's rows in one delete call. Unlike the repository's method, it
        // does not look up attribute rows.
        ao.delete(getAllForConfig(configurationId).toArray(new Entity[0]));
    }

    @Override
    public List<UserAd> getUsersNotIn(List<Integer> usersIds) {
        Object[] ids = usersIds.toArray();
        // The placeholders are sized to the number of ids, so the list must not be empty, because
        // NOT IN would then have no values. The repository checks this before calling.
        String query = format("ID NOT IN (%s)", createPlaceholders(ids.length));
        return ao.findAll(type, Query.select().where(query, ids));
    }

    @Override
    public List<UserAd> getUsersIn(Collection<String> usersKeys, Collection<Integer> configs, Page page) {
        // No keys and no configurations mean no filter, so the page is taken from all rows.
        if (usersKeys.isEmpty() && configs.isEmpty()) {
            return ao.findAll(type, pagedQuery(Query.select(), page));
        }
        // asObjects lists keys before configurations, matching the order in which getUsersInQuery
        // writes its two clauses. Example: keys {a, b} and configs {3} give USER_KEY IN with two
        // placeholders, AND, CONFIGURATION_ID IN with one, bound to [a, b, 3].
        Object[] args = asObjects(usersKeys, configs).toArray();
        String query = getUsersInQuery(usersKeys, configs);
        return ao.findAll(type, pagedQuery(Query.select().where(query, args), page));
    }

    @Override
    public int countUsersIn(Collection<String> usersKeys, Collection<Integer> configs) {
        // Uses the same empty-filter rule as getUsersIn, so the count and the page agree on which
        // rows match.
        if (usersKeys.isEmpty() && configs.isEmpty()) {
            return ao.count(type);
        }
        Object[] args = asObjects(usersKeys, configs).toArray();
        String query = getUsersInQuery(usersKeys, configs);
        return ao.count(type, Query.select().where(query, args));
    }

    private static String getUsersInQuery(Collection<String> usersKeys, Collection<Integer> configs) {
        // Each helper returns null for an empty set, and isNotBlank drops nulls. With only
        // configurations, for example, the result is just the CONFIGURATION_ID clause with no
        // dangling AND.
        return Stream.of(getKeyInQuery(usersKeys), getConfigIdInQuery(configs))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(" AND "));
    }

    private static String getKeyInQuery(Collection<String> usersKeys) {
        return !usersKeys.isEmpty() ? format("%s IN (%s)", USER_KEY, createPlaceholders(usersKeys.size())) : null;
    }

    private static String getConfigIdInQuery(Collection<Integer> configs) {
        return !configs.isEmpty() ? format("%s IN (%s)", CONFIGURATION_ID, createPlaceholders(configs.size())) : null;
    }

    private Query pagedQuery(Query query, Page page) {
        // Limit and offset come from the page, and ordering by ID ASC gives each offset a fixed
        // position in the result.
        return query.limit(page.getPageSize()).offset(page.getOffset())
                .order("ID ASC");
    }

    private List<Object> asObjects(Collection<String> usersKeys, Collection<Integer> configs) {
        List<Object> objects = new ArrayList<>(usersKeys);
        objects.addAll(configs);
        return objects;
    }
}
