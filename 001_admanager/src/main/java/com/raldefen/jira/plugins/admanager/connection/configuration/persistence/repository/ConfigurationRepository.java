/*
 * Declares domain-level operations on configurations. It covers reads by ID, name, enabled state
 * or first record, plus create, update, copy, enable/disable and field-order changes. It also
 * allows full deletion, or clearing just the user and group data stored for a configuration.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public interface ConfigurationRepository {

    List<Configuration> getConfigurations();

    List<Configuration> getEnabledConfigurations();

    Optional<Configuration> getConfiguration(int id);

    Optional<Configuration> getConfiguration(String name);

    Optional<Configuration> getFirstConfiguration();

    /**
     * Only creation and copying are marked Transactional. A copy writes a new record and also
     * duplicates field rows, so the annotation covers several writes together.
     */
    @Transactional
    Configuration createConfiguration(Configuration entity);

    Configuration updateConfiguration(int configurationId, Configuration entity);

    void updateLastSynchronizationDate(int configurationId, Date date);

    void enableConfiguration(int id);

    void disableConfiguration(int id);

    void deleteConfiguration(int id);

    boolean doesConfigurationExist(int id);

    void changeFieldOrder(int id, String fieldOrder);

    @Transactional
    Configuration copyConfiguration(int id, String newConfigurationName);

    void deleteData(int id);
}
