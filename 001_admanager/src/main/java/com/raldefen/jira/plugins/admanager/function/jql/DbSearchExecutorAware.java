/*
 * Exposes a DbSearchExecutor from whatever type implements it.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

public interface DbSearchExecutorAware {

    DbSearchExecutor getDbSearchExecutor();
}
