/*
 * Maps operator names to strategies that find users by one attribute key: either attributes whose
 * value fits a %-wildcard pattern built from the search value, or users lacking that attribute.
 * Each constant returns a DbSearchExecutor taking key, value and an attribute predicate. Name
 * lookup ignores case and falls back to DEFAULT. Data comes from services fetched through
 * ApplicationContextUtils. UserWithAttributes groups the attributes per user, the predicate
 * filters them, and each surviving user becomes a JqlUserMatch carrying the related field ids.
 */
package com.raldefen.jira.plugins.admanager.function.jql.enums;

import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.function.jql.DbSearchExecutor;
import com.raldefen.jira.plugins.admanager.function.jql.DbSearchExecutorAware;
import com.raldefen.jira.plugins.admanager.function.jql.JqlUserMatch;
import com.raldefen.jira.plugins.admanager.utils.ApplicationContextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public enum SearchOperator implements DbSearchExecutorAware {

    LIKE("LIKE") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Wraps the value on both sides, so "abc" becomes "%abc%" and matches it anywhere in
            // the attribute value.
            return (searchKey, searchValue, userFilterPredicate) ->
                    getUsersWithAttrValueLike(searchKey, "%" + searchValue + "%", userFilterPredicate);
        }
    },

    STARTS_WITH("STARTS_WITH") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Appends a wildcard only, so "abc" becomes "abc%" and matches values starting with
            // it.
            return (searchKey, searchValue, userFilterPredicate) ->
                    getUsersWithAttrValueLike(searchKey, searchValue + "%", userFilterPredicate);
        }
    },

    ENDS_WITH("ENDS_WITH") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Prepends a wildcard only, so "abc" becomes "%abc" and matches values ending with it.
            return (searchKey, searchValue, userFilterPredicate) ->
                    getUsersWithAttrValueLike(searchKey, "%" + searchValue, userFilterPredicate);
        }
    },

    ONLY("ONLY") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Passes the value unchanged, so only wildcards already inside it widen the match.
            return this::getUsersWithAttrValueLike;
        }
    },

    NOT_NULL("NOT_NULL", "NOT_EMPTY", "*") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Ignores the search value; the lone "%" pattern accepts any stored value for the key.
            return (searchKey, searchValue, userFilterPredicate) ->
                    getUsersWithAttrValueLike(searchKey, "%", userFilterPredicate);
        }
    },

    EMPTY("EMPTY", "") {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            // Ignores the search value and looks for users who have no attribute under this key.
            return (searchKey, searchValue, userFilterPredicate) ->
                    getUsersWithoutAttribute(searchKey, userFilterPredicate);
        }
    },

    /**
     * Has no names, so it is only reached as the fallback of getSearchOperatorByName.
     */
    DEFAULT {
        @Override
        public DbSearchExecutor getDbSearchExecutor() {
            return (searchKey, searchValue,
                    userFilterPredicate) -> {

                // For "abc", this catches values ending in it, such as "x,abc".
                List<JqlUserMatch> userMatches = getUsersWithAttrValueLike(searchKey, "%" + searchValue, userFilterPredicate);
                // Catches "abc" followed by a comma, such as "abc,x" or "x,abc,y"; a user fitting
                // both patterns is added twice, since the lists are joined without removing
                // duplicates.
                userMatches.addAll(getUsersWithAttrValueLike(searchKey, "%" + searchValue + ",%", userFilterPredicate));
                return userMatches;
            };
        }
    };

    /**
     * Names this constant answers to; empty for DEFAULT.
     */
    private final String[] value;

    SearchOperator() {
        this.value = new String[0];
    }

    SearchOperator(final String value) {
        this.value = new String[]{value};
    }

    SearchOperator(String... value) {
        this.value = value;
    }

    /**
     * A null operator never matches, because equalsIgnoreCase returns false for null, and DEFAULT
     * never counts.
     */
    public static boolean isValidOperator(String operator) {
        return Arrays.stream(SearchOperator.values())
                .anyMatch(enumValue -> machInValues(operator, enumValue));
    }

    private static boolean machInValues(String operator, SearchOperator enumValue) {
        return Arrays.stream(enumValue.value)
                .anyMatch(v -> v.equalsIgnoreCase(operator));
    }

    /**
     * Returns the first constant in declaration order with a matching name; "" resolves to EMPTY,
     * and null or unknown names resolve to DEFAULT.
     */
    public static SearchOperator getSearchOperatorByName(String operator) {
        return Arrays.stream(SearchOperator.values())
                .filter(enumValue -> machInValues(operator, enumValue))
                .findFirst().orElse(DEFAULT);
    }

    /**
     * The predicate is tested only against attributes whose value fit the pattern, and each match
     * reports the field ids of those attributes.
     */
    protected List<JqlUserMatch> getUsersWithAttrValueLike(String key, String value, Predicate<UserAttribute> userAttrPredicate) {
        List<UserAttribute> attributes = ApplicationContextUtils.getUserAttributeService().findAllByValueLikeAndNameInJiraIgnoreCase(value, key);

        return UserWithAttributes.collectionFromAttributes(attributes)
                .stream()
                .filter(entry -> entry.anyAttributeMatches(userAttrPredicate))
                .map(entry -> toJqlUserMatch(entry.getUsername(), entry.getFieldsIds()))
                .collect(Collectors.toList());
    }

    /**
     * A user with no attributes at all fails the anyMatch test and is dropped. Users without an
     * application user are also skipped.
     */
    protected List<JqlUserMatch> getUsersWithoutAttribute(String key, Predicate<UserAttribute> userAttrPredicate) {
        List<User> usersWithoutAttribute = ApplicationContextUtils.getUserRepository().getUsersWithoutAttribute(key);
        // Computed once, so every match from this search shares the same field-id set.
        Set<Integer> matchingFieldsIds = getFieldsIdsByNameInJira(key);

        return usersWithoutAttribute
                .stream()
                .filter(user -> isAnyUserAttributeMatchingPredicate(user, userAttrPredicate))
                .map(User::getApplicationUser)
                .filter(Objects::nonNull)
                .map(user -> toJqlUserMatch(user.getUsername(), matchingFieldsIds))
                .collect(Collectors.toList());
    }

    private Set<Integer> getFieldsIdsByNameInJira(String key) {
        return ApplicationContextUtils.getUserFieldRepository()
                .getFieldsByNameInJira(key)
                .stream()
                .map(UserField::getId)
                .collect(Collectors.toSet());
    }

    private JqlUserMatch toJqlUserMatch(String userName, Set<Integer> matchingFieldsIds) {
        return new JqlUserMatch(userName, matchingFieldsIds);
    }

    private boolean isAnyUserAttributeMatchingPredicate(User user,
            Predicate<UserAttribute> userAttrPredicate) {
        return user.getUserAttributes().stream().anyMatch(userAttrPredicate);
    }
}
