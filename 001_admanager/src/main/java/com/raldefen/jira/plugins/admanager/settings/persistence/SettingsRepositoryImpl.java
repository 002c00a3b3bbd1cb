/*
 * Stores one settings row through the DAO and serves reads from a SettingsCache. On a miss, the
 * cache's loader maps that row to a Settings entity, or falls back to defaults with analytics
 * allowed when no row exists. A write updates or creates the row and then empties the cache, so
 * the next read loads the stored value.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence;

import com.atlassian.cache.CacheManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.settings.persistence.ao.SettingsAO;
import com.raldefen.jira.plugins.admanager.settings.persistence.dao.SettingsDAO;
import com.raldefen.jira.plugins.admanager.settings.persistence.entity.Settings;

import org.springframework.stereotype.Component;

@Component
public class SettingsRepositoryImpl implements SettingsRepository {

    private static final Settings DEFAULT_SETTINGS = Settings.builder()
            .allowAnalytics(true)
            .build();

    private final SettingsDAO dao;
    private final SettingsCache cache;

    public SettingsRepositoryImpl(@ComponentImport CacheManager cacheManager, SettingsDAO dao) {
        this.dao = dao;
        this.cache = new SettingsCache(cacheManager, this::getSettingsFromDb);
    }

    @Override
    public Settings getSettings() {
        return cache.getSettings();
    }

    @Override
    public void setSettings(Settings settings) {
        // Reuses the existing row if one is found and creates one otherwise, so repeated saves
        // keep updating the same row.
        SettingsAO ao = dao.get().orElseGet(dao::create);
        dao.save(toAO(settings, ao));
        // The cache is cleared only after the save, so the load on the next read sees the stored
        // value.
        cache.clearCache();
    }

    private Settings getSettingsFromDb() {
        return dao.get()
                .map(SettingsRepositoryImpl::toEntity)
                .orElse(DEFAULT_SETTINGS);
    }

    private static Settings toEntity(SettingsAO ao) {
        return Settings.builder()
                .allowAnalytics(ao.isAllowAnalytics())
                .build();
    }

    private static SettingsAO toAO(Settings entity, SettingsAO ao) {
        ao.setAllowAnalytics(entity.isAllowAnalytics());
        return ao;
    }
}
