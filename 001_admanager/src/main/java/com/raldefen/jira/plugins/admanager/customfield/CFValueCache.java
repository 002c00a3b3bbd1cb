/*
 * Caches the value map that ValueCreator builds for a custom field and an issue, keeping it for
 * five seconds after its last access. On a miss, the result of ValueCreator.create is wrapped with
 * Optional.ofNullable, so a null map is stored as an empty Optional.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.customfield.utils.ValueCreator;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class CFValueCache {

    private static final String CACHE_NAME = CFValueCache.class.getName() + ".cache";

    private final ValueCreator valueCreator;
    private final Cache<Selector,Optional<Map<String, Object>>> cache;


    @Inject
    public CFValueCache(@ComponentImport CacheManager cacheManager, ValueCreator valueCreator) {
        this.valueCreator = valueCreator;
        // Uses the same remote, copy-replicated, five-second access expiry as the attribute cache.
        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .expireAfterAccess(5, TimeUnit.SECONDS)
                .build();
        this.cache = cacheManager.getCache(CACHE_NAME, this::loadValue, cacheSettings);
    }


    public Optional<Map<String, Object>> getValue(CustomField customField, Issue issue) {
        // Each call builds a new key, and a later call with the same custom field id and issue id
        // can hit the stored entry.
        Selector selector = Selector.createSelector(customField, issue);
        return cache.get(selector);
    }

    @Nonnull
    private Optional<Map<String, Object>> loadValue(Selector selector) {
        Map<String, Object> value = valueCreator.create(selector.getCustomField(), selector.getIssue());
        // ofNullable turns a null map from ValueCreator into Optional.empty, which keeps the
        // loader within its @Nonnull contract.
        return Optional.ofNullable(value);
    }

    @Getter
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class Selector {
        private CustomField customField;
        private Issue issue;

        static Selector createSelector( CustomField customField, Issue issue) {
            return new Selector(customField, issue);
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
            return Objects.equals(customField.getIdAsLong(), selector.customField.getIdAsLong()) && Objects.equals(issue.getId(), selector.issue.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(customField, issue);
        }
    }

}
