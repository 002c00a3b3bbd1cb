/*
 * Keeps synchronization states per configuration id in two places. A remote Atlassian cache, read
 * by getState, drops entries 24 hours after their last access. A local tempState map holds the
 * live object of every non-IDLE state. incrementStateCounter advances the live object and writes
 * it to the cache only at each multiple of 100. Saving an IDLE state removes it from the map, so
 * later increments are ignored. The cache is emptied when the manager is constructed.
 */
package com.raldefen.jira.plugins.admanager.synchronization.state;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationStateCachedManager implements SynchronizationStateManager {

	private static final AdLogger log = AdLoggerFactory.getLogger(SynchronizationStateCachedManager.class);

	private static final int CACHE_EXPIRE_IN_HOURS = 24;
    /**
     * At a processed count of 250, the last cache write happened at 200. The next one happens at
     * 300, unless save is called directly.
     */
    private static final int SAVE_STATUS_AFTER_ITEMS = 100;
	private static final String CACHE_NAME = SynchronizationStateCachedManager.class.getName() + ".sync-state";

	/**
	 * A plain HashMap local to this instance, holding the same objects that incrementStateCounter
	 * changes.
	 */
	private final Map<Integer, SynchronizationState> tempState = new HashMap<>();
	private final Cache<Integer, SynchronizationState> cache;

	@Inject
	public SynchronizationStateCachedManager(@ComponentImport CacheManager cacheManager) {
		cache = cacheManager.getCache(CACHE_NAME, null, getCacheSettings());
		// Drops any states left in the named cache before this manager was created.
		cache.removeAll();
	}

	@Override
	public void save(int configurationId, SynchronizationState state) {
		// A state with a null status takes the else branch and is kept for counting.
		if (SynchronizationStatus.IDLE.equals(state.getSyncStatus())) {
			tempState.remove(configurationId);
		} else {
			tempState.put(configurationId, state);
		}
		cache.put(configurationId, state);
	}

    @Override
    public void incrementStateCounter(int configurationId) {
        SynchronizationState state = tempState.get(configurationId);
        // There is no live state when the configuration was never saved, was saved as IDLE, or was
        // cleared.
        if (state == null) {
            return;
        }

        long processed = state.incrementProcessedAndGet();
        // Passes the same mutated instance back through save, which refreshes both the map entry
        // and the cache.
        if (processed % SAVE_STATUS_AFTER_ITEMS == 0) {
            log.trace("SynchronizationState update for {} - processed objects: {} from {}", state.getSyncType(), state.getProcessedObjects(), state.getTotalObjectsCount());
            save(configurationId, state);
        }
    }

    @Override
	public Optional<SynchronizationState> getState(int configurationId) {
		SynchronizationState synchronizationState = cache.get(configurationId);
        return Optional.ofNullable(synchronizationState);
    }

    @Override
    public void clear() {
        if (cache != null) {
            tempState.clear();
            cache.removeAll();
        }
    }

	@Override
	public void clear(int configurationId) {
		if (cache != null) {
			tempState.remove(configurationId);
			cache.remove(configurationId);
		}

	}

	private CacheSettings getCacheSettings() {
		// Remote cache whose entries are replicated by copy and expire after 24 hours without
		// access.
		return new CacheSettingsBuilder().remote()
			.replicateViaCopy()
			.expireAfterAccess(CACHE_EXPIRE_IN_HOURS, TimeUnit.HOURS)
			.build();
	}
}
