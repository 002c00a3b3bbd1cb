/*
 * Contract that turns a collection of values into a Query, using the JQL clause builder passed in.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.query.Query;

import java.util.Collection;

public interface QueryBuilder {

    Query build(Collection<String> values, JqlClauseBuilder queryBuilder);
}
