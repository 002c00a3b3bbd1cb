// Stand-in for Atlassian Cache's API type com.atlassian.cache.CacheManager: only the members the plug-in calls.
package com.atlassian.cache;

public interface CacheManager {

    /**
     * @param loader loads absent values; may be {@code null} for a cache filled only by {@code put}
     */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
