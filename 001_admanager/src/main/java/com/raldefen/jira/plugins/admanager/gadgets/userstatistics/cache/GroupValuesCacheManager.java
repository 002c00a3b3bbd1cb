package com.raldefen.jira.plugins.admanager.gadgets.userstatistics.cache;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.raldefen.jira.plugins.admanager.gadgets.userstatistics.GroupType;

import java.util.List;

/**
 * Caches group values per pair of group type and JQL clause builder, so repeated lookups skip
 * recomputation.
 */
public interface GroupValuesCacheManager {

    /**
     * Obtain group values filtered by {@link JqlClauseBuilder}.
     *
     * @param groupType the group type
     * @param builder the {@link JqlClauseBuilder} instance
     * @return the cached group values
     */
    List<String> getCachedGroupValues(GroupType groupType, JqlClauseBuilder builder);

    /**
     * Clear cache.
     */
    void clearCache();
}
