/*
 * Contract for reading and writing the single settings record; setSettings carries the module's
 * Transactional marker.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence;

import com.raldefen.jira.plugins.admanager.ao.transaction.Transactional;
import com.raldefen.jira.plugins.admanager.settings.persistence.entity.Settings;

public interface SettingsRepository {

    Settings getSettings();

    @Transactional
    void setSettings(Settings settings);
}
