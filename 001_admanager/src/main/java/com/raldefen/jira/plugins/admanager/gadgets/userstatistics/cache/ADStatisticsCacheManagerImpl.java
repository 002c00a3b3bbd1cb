/*
 * Caches computed user statistics per set of user preferences for the statistics gadget.
 * getCachedStatistics looks the preferences up in a cluster-wide cache and, on a miss, has
 * UserStatisticsService compute the DTO, which is then stored under those preferences. An
 * ADUpdateEvent clears every entry; the listener is registered in afterPropertiesSet and
 * unregistered in destroy.
 */
package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserStatisticsDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.service.UserStatisticsService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Cache manager for user statistics in user statistics gadget
 */
@Component
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ADStatisticsCacheManagerImpl implements ADStatisticsCacheManager, InitializingBean, DisposableBean {

    private static final AdLogger log = AdLoggerFactory.getLogger(ADStatisticsCacheManagerImpl.class);
    /**
     * Entries unread for one minute are dropped, so a statistic requested again after that is
     * recomputed even without an AD update.
     */
    private static final int CACHE_EXPIRATION_IN_MINUTES = 1;
    private static final String CACHE_NAME = "deviniti.ad.ADStatisticsCacheManager";

    final UserStatisticsService userStatisticsService;
    final EventPublisher eventPublisher;
    /**
     * The whole preferences DTO is the key, so hits depend on the equals and hashCode of
     * UserPreferencesDTO.
     */
    @Getter(AccessLevel.PRIVATE)
    Cache<UserPreferencesDTO, UserStatisticsDTO> cache;

    @Inject
    public ADStatisticsCacheManagerImpl(UserStatisticsService userStatisticsService, @ComponentImport EventPublisher eventPublisher,
                                        @ComponentImport CacheManager cacheManager) {
        this.userStatisticsService = userStatisticsService;
        this.eventPublisher = eventPublisher;
        CacheSettings cacheSettings = new CacheSettingsBuilder().remote()
            .replicateViaCopy()
            .expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
            .build();
        // getStatistics is the loader; it runs once per missing key and its result is kept until
        // expiry or clearCache.
        this.cache = cacheManager.getCache(CACHE_NAME, key -> getStatistics(key), cacheSettings);
    }

    @EventListener
    public void onADUpdateEvent(ADUpdateEvent adUpdateEvent) {
        // Clears the entries of all preferences because any statistic may change after AD data is
        // updated.
        this.clearCache();
    }

    @Override
    public void clearCache() {
        this.getCache().removeAll();
    }

    @Override
    public UserStatisticsDTO getCachedStatistics(UserPreferencesDTO userPreferencesDTO) {
        return cache.get(userPreferencesDTO);
    }

    @Nonnull
    private UserStatisticsDTO getStatistics(UserPreferencesDTO userPreferencesDTO) {
        return userStatisticsService.getUserStatisticsDto(userPreferencesDTO);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Registration is what routes ADUpdateEvent to onADUpdateEvent; destroy undoes it so the
        // publisher no longer holds this bean.
        this.eventPublisher.register(this);
    }
}
