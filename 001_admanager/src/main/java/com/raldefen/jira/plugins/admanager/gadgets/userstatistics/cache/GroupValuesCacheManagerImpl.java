/*
 * Caches the list of values a GroupType returns for a given JQL clause builder.
 * getCachedGroupValues wraps the pair in a FilteredGroup key and reads the cluster-wide cache,
 * which on a miss calls getGroupValues to ask the group type for its values. Unlike the other
 * cache managers here it listens to no events, so entries leave only through clearCache or after
 * an hour without access.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.GroupType;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

/**
 * Cache manager for group values.
 * <br>Implemented cache mechanism which is used to store already obtained data from {@link GroupType#getValues(JqlClauseBuilder)}  method.
 */
@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class GroupValuesCacheManagerImpl implements GroupValuesCacheManager {

    private static final AdLogger log = AdLoggerFactory.getLogger(GroupValuesCacheManagerImpl.class);
    /**
     * Expiry counts from the last read, so a key in steady use is never dropped by time alone.
     */
    private static final int CACHE_EXPIRATION_IN_MINUTES = 60;
    private static final String CACHE_NAME = "deviniti.ad.GroupValuesCacheManager";

    @Getter(AccessLevel.PRIVATE)
    Cache<FilteredGroup, List<String>> cache;

    @Inject
    public GroupValuesCacheManagerImpl(@ComponentImport CacheManager cacheManager) {
        CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
            .replicateViaCopy()
            .expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
            .build();
        // The loader runs only when the key is absent, and its list is stored for later reads of
        // that key.
        this.cache = cacheManager.getCache(CACHE_NAME, this::getGroupValues, cacheSettings);
    }

    @Override
    public void clearCache() {
        this.getCache().removeAll();
    }

    @Override
    public List<String> getCachedGroupValues(GroupType groupType, JqlClauseBuilder builder) {
        return cache.get(FilteredGroup.of(groupType, builder));
    }

    @Nonnull
    private List<String> getGroupValues(FilteredGroup filteredGroup) {
        // Delegates to GroupType.getValues with the builder held in the key; the list it returns
        // is what the cache keeps.
        return filteredGroup.getGroupType().getValues(filteredGroup.getBuilder());
    }

    @AllArgsConstructor(staticName = "of")
    @Setter
    @Getter
    private static class FilteredGroup {
        GroupType groupType;
        JqlClauseBuilder builder;
    }
}
