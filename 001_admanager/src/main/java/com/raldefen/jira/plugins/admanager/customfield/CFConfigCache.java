/*
 * Caches custom-field configurations keyed by custom field id and field config id, loading misses
 * from CustomFieldConfigurationRepository. After Spring sets its properties, it registers with the
 * event publisher. When a CFConfigChangeEvent arrives, it drops the entry for that pair of ids, so
 * the next read reloads it. On destroy it empties the cache and unregisters. Entries also expire
 * 60 minutes after their last access.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class CFConfigCache implements InitializingBean, DisposableBean {

    private final EventPublisher eventPublisher;
    private final CustomFieldConfigurationRepository customFieldConfigurationRepository;
    private final Cache<Selector,Optional<CustomFieldConfiguration>> cache;
    private static final String CACHE_NAME = CFConfigCache.class.getName() + ".cache";
    /**
     * The access-based expiry window in minutes, applied in getCacheSettings.
     */
    private static final int CACHE_EXPIRATION_IN_MINUTES = 60;


    @Inject
    public CFConfigCache(@ComponentImport CacheManager cacheManager,
                         @ComponentImport EventPublisher eventPublisher,
                         CustomFieldConfigurationRepository customFieldConfigurationRepository) {
        this.eventPublisher = eventPublisher;
        this.customFieldConfigurationRepository = customFieldConfigurationRepository;
        CacheSettings cacheSettings = getCacheSettings();
        // On a miss, the cache passes the key to loadValue.
        this.cache = cacheManager.getCache(CACHE_NAME, selector -> loadValue(selector), cacheSettings);
    }

    private CacheSettings getCacheSettings() {
        // Remote settings with replicate-via-copy, expiring an entry after the configured number
        // of minutes without access.
        return new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
                .build();
    }

    public Optional<CustomFieldConfiguration> getConfiguration(Long customFieldId, Long fieldConfigId) {
        // Either id may be null, because the key compares with Objects.equals, but both ids must
        // match for a hit. The result is the cached Optional, which is empty when the repository
        // found no configuration.
        Selector selector = Selector.createSelector(customFieldId, fieldConfigId);
        return cache.get(selector);
    }


    @EventListener
    public void onCFConfigChange(CFConfigChangeEvent event) {
        // Builds a key equal to the one getConfiguration builds for the same two ids, because the
        // primitive longs from the event are boxed to Long and compared by value. Only that single
        // entry is removed.
        Selector selector = Selector.createSelector(event.getCustomFieldId(), event.getFieldConfigId());
        cache.remove(selector);
    }


    @Nonnull
    private Optional<CustomFieldConfiguration> loadValue(Selector selector) {
        return customFieldConfigurationRepository.getConfiguration(selector.getCustomFieldId(), selector.getFieldConfigId());
    }

    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class Selector {

        private Long customFieldId;
        private Long fieldConfigId;

        static Selector createSelector(Long customFieldId, Long fieldConfigId) {
            return new Selector(customFieldId, fieldConfigId);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Selector selector = (Selector) o;
            return Objects.equals(customFieldId, selector.customFieldId) && Objects.equals(fieldConfigId, selector.fieldConfigId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(customFieldId, fieldConfigId);
        }
    }

    public void clearCache() {
        // Empties every entry, not just those belonging to one field.
        cache.removeAll();
    }

    @Override
    public void destroy() {
        // Clears the cache first and then unregisters, so no change event reaches this bean
        // afterwards.
        clearCache();
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Registering is what lets onCFConfigChange receive events; without it, edits would only
        // show once an entry expires.
        eventPublisher.register(this);
    }
}
