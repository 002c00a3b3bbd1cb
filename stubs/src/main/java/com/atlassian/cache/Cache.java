// Stand-in for Atlassian Cache's API type com.atlassian.cache.Cache: only the members the plug-in calls.
package com.atlassian.cache;

public interface Cache<K, V> {

    /** @return the cached value, loading it with the cache's loader if absent; {@code null} if absent and no loader */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
