/*
 * Caches, per field id, the set of group names stored in VisibilityGroupRepository, converted with
 * Mapper. The repository is read only when an entry is missing. The bean joins the event publisher
 * once Spring has built it and leaves it on disposal. While it is registered, any
 * VisibilityGroupsUpdateEvent empties the whole cache, so the next lookup for each field reads the
 * repository again.
 */
package com.raldefen.jira.plugins.admanager.connection.user.visibility.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.event.VisibilityGroupsUpdateEvent;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.Mapper;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class VisibilityGroupsCache implements InitializingBean, DisposableBean {
    private static final String CACHE_NAME = VisibilityGroupsCache.class.getName() + ".cache";
    /**
     * Entries expire this many minutes after their last read, not after they were written.
     */
    private static final int CACHE_EXPIRATION_IN_MINUTES = 60;

    private final EventPublisher eventPublisher;
    private final VisibilityGroupRepository visibilityGroupRepository;
    /**
     * The getter is private, so outside code reaches entries only through getVisibilityGroups and
     * clearCache.
     */
    @Getter(AccessLevel.PRIVATE)
    private final Cache<Integer, Set<String>> cache;

    @Inject
    public VisibilityGroupsCache(
            @ComponentImport final EventPublisher eventPublisher,
            final VisibilityGroupRepository visibilityGroupRepository,
            @ComponentImport final CacheManager cacheManager
    ) {
        this.eventPublisher = eventPublisher;
        this.visibilityGroupRepository = visibilityGroupRepository;

        // Remote settings with copy replication make the cache shared across cluster nodes, with
        // values passed between nodes by copy.
        final CacheSettings cacheSettings =
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
                        .build();

        // The loader passed here makes cache.get call loadVisibilityGroups on a miss, with the
        // Integer key unboxed to the field id.
        this.cache =
                cacheManager.getCache(
                        CACHE_NAME,
                        key -> loadVisibilityGroups(key),
                        cacheSettings
                );
    }

    /**
     * Any update event clears the entries of every field, not only the field that changed.
     */
    @EventListener
    public void onVisibilityGroupsUpdate(final VisibilityGroupsUpdateEvent visibilityGroupsUpdateEvent) {
        clearCache();
    }

    public void clearCache() {
        this.getCache().removeAll();
    }

    /**
     * The int is boxed as the key. A null from the cache is turned into an empty set, so callers
     * never receive null.
     */
    public Set<String> getVisibilityGroups(int fieldId) {
        return Optional.ofNullable(this.cache.get(fieldId)).orElseGet(Collections::emptySet);
    }

    @Nonnull
    private Set<String> loadVisibilityGroups(final int fieldId) {
        return Mapper.toStringSet(this.visibilityGroupRepository.getVisibilityGroups(fieldId));
    }

    /**
     * Unregistering stops a disposed bean from still receiving update events.
     */
    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * Registering here, after construction, means events reach the listener only once the cache
     * and repository are set.
     */
    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }
}
