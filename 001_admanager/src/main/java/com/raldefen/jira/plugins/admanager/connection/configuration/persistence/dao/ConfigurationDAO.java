/*
 * Declares the Configuration lookups that the generic base DAO lacks: finding a record by its
 * name, listing the records whose enabled flag is set, and fetching the first record.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;

import java.util.List;
import java.util.Optional;

public interface ConfigurationDAO extends BaseDAO<Configuration> {

	Optional<Configuration> getByName(String name);

	List<Configuration> getAllEnabled();

    Optional<Configuration> getFirst();
}
