// Stand-in for Atlassian Cache's API type com.atlassian.cache.CacheLoader: only the members the plug-in calls.
package com.atlassian.cache;

@FunctionalInterface
public interface CacheLoader<K, V> {

    V load(K key);
}
