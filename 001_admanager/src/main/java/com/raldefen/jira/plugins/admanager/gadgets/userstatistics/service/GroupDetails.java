/*
 * Bundles one group's clause builder with the user preferences and the user query builder, so the
 * statistics code can pass a single object per group. It hands out fresh copies of the clause and
 * a braces-free JQL text of it.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.query.Query;
import com.raldefen.jira.plugins.admanager.function.jql.QueryBuilder;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
class GroupDetails {
    private final UserPreferencesDTO userPreferences;
    private final JqlClauseBuilder clauseBuilder;
    private final QueryBuilder userQueryBuilder;

    /**
     * Selected attribute ids, taken straight from the preferences.
     */
    List<Integer> getAttributes() {
        return userPreferences.getAttributes();
    }

    String getUserSource() {
        return userPreferences.getUserSource();
    }

    /**
     * Builds a new builder from the current clause, so callers can append conditions without
     * changing the group's shared builder.
     */
    JqlClauseBuilder getClauseBuilderCopy() {
        return JqlQueryBuilder.newClauseBuilder(clauseBuilder.buildClause());
    }

    // JQL text of the base query without the braces Query.toString() wraps around clauses
    String getBaseQueryString() {
        Query query = clauseBuilder.buildQuery();
        return query.toString().replace("{", "").replace("}", "");
    }
}
