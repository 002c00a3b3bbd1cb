/*
 * Exposes a QueryBuilder from whatever type implements it.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

public interface QueryBuilderAware {

    QueryBuilder getQueryBuilder();
}
