package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserPreferencesDTO;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.dto.UserStatisticsDTO;

/**
 * Caches statistics per preferences object; equal preference objects share one result until the
 * entry is cleared or expires.
 */
public interface ADStatisticsCacheManager {
    /**
     * Obtain cached users statistics.
     *
     * @param userPreferencesDTO the user preferences DTO
     * @return the cached statistics
     */
    UserStatisticsDTO getCachedStatistics(UserPreferencesDTO userPreferencesDTO);

    /**
     * Clear cache.
     */
    void clearCache();
}
