/*
 * Maps the role names "reporter" and "assignee", ignoring case, to QueryBuilders that restrict
 * that issue role to the given user keys and build the query.
 */
package com.raldefen.jira.plugins.admanager.function.jql.enums;

import com.raldefen.jira.plugins.admanager.function.jql.QueryBuilder;
import com.raldefen.jira.plugins.admanager.function.jql.QueryBuilderAware;

import java.util.Arrays;
import java.util.Optional;

public enum UserType implements QueryBuilderAware {

    REPORTER("reporter") {
        @Override
        public QueryBuilder getQueryBuilder() {
            return (userKeys, clauseBuilder) ->
                    clauseBuilder.reporter().inStrings(userKeys).buildQuery();
        }
    },

    ASSIGNEE("assignee") {
        @Override
        public QueryBuilder getQueryBuilder() {
            return (userKeys, clauseBuilder) ->
                    clauseBuilder.assignee().inStrings(userKeys).buildQuery();
        }
    };

    private String value;

    UserType(String value) {
        this.value = value;
    }

    public static boolean isUserType(String key) {
        return getUserTypeByKey(key).isPresent();
    }

    /**
     * Matching ignores case, so "Assignee" finds ASSIGNEE; a null or unknown key gives an empty
     * Optional.
     */
    public static Optional<UserType> getUserTypeByKey(String key) {
        return Arrays.stream(values()).filter(type -> type.value.equalsIgnoreCase(key)).findFirst();
    }

}
