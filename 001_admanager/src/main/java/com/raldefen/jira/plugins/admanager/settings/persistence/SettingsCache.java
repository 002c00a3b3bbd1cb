/*
 * Keeps the settings in a cluster-wide Atlassian cache under one fixed key. On a miss it loads
 * them through the supplied Supplier, and it drops them after thirty minutes without access.
 * clearCache forces the next getSettings call to load them again.
 */
package com.raldefen.jira.plugins.admanager.settings.persistence;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.settings.persistence.entity.Settings;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

class SettingsCache {
    private final Cache<String, Settings> cache;

    public SettingsCache(@ComponentImport CacheManager cacheManager, Supplier<Settings> settingsSupplier) {
        this.cache = cacheManager.getCache(
                getClass().getName() + ".cache",
                key -> settingsSupplier.get(),
                new CacheSettingsBuilder()
                        .expireAfterAccess(30, TimeUnit.MINUTES)
                        .remote()
                        .build());
    }

    public Settings getSettings() {
        return cache.get("settings");
    }

    public void clearCache() {
        // Removing every entry makes the next getSettings call go back to the supplier for fresh
        // values.
        cache.removeAll();
    }
}
