// Stand-in for Atlassian Cache's CacheManager service: named in-memory caches with loaders and expiry after access.
package standin.platform;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache per name: asking again for a name returns the same entries, with the newest loader and settings (as a
 * re-created component would). An entry expires when it has not been read or written for
 * {@link CacheSettings#getExpireAfterAccess()} milliseconds.
 */
public final class CacheManagerStandIn implements CacheManager {

    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        MemoryCache<K, V> cache = (MemoryCache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>());
        cache.configure(loader, settings == null ? null : settings.getExpireAfterAccess());
        return cache;
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {

        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private volatile CacheLoader<K, V> loader;
        private volatile Long expireAfterAccessMillis;

        void configure(CacheLoader<K, V> newLoader, Long newExpireAfterAccessMillis) {
            this.loader = newLoader;
            this.expireAfterAccessMillis = newExpireAfterAccessMillis;
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = entries.get(key);
            if (entry != null && !entry.expired(now, expireAfterAccessMillis)) {
                entry.lastAccess = now;
                return entry.value;
            }
            if (entry != null) {
                entries.remove(key, entry);
            }
            CacheLoader<K, V> currentLoader = loader;
            if (currentLoader == null) {
                return null;
            }
            // loaded outside the map's locks: a loader may use this cache itself
            V loaded = currentLoader.load(key);
            if (loaded != null) {
                put(key, loaded);
            }
            return loaded;
        }

        @Override
        public void put(K key, V value) {
            if (value == null) {
                throw new IllegalArgumentException("A cache does not hold null values (key " + key + ")");
            }
            long now = System.currentTimeMillis();
            entries.values().removeIf(e -> e.expired(now, expireAfterAccessMillis));
            entries.put(key, new Entry<>(value, now));
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }
    }

    private static final class Entry<V> {

        final V value;
        volatile long lastAccess;

        Entry(V value, long lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }

        boolean expired(long now, Long expireAfterAccessMillis) {
            return expireAfterAccessMillis != null && now - lastAccess >= expireAfterAccessMillis;
        }
    }
}
