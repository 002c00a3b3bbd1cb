/*
 * DAO for the settings entity, adding a lookup that returns the stored row, if any, as an
 * Optional.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence.dao;

import com.raldefen.jira.plugins.admanager.ao.BaseDAO;
import com.raldefen.jira.plugins.admanager.settings.persistence.ao.SettingsAO;

import java.util.Optional;

public interface SettingsDAO extends BaseDAO<SettingsAO> {

    Optional<SettingsAO> get();
}
