/*
 * Keeps the results of JqlSearchService searches in an Atlassian cache keyed by JqlSearchParams,
 * and loads a missing entry on first access. The bean registers itself with the event publisher
 * once its properties are set and unregisters on destroy. In between, every ADUpdateEvent empties
 * the whole cache, so later lookups run the search again.
 */
package com.raldefen.jira.plugins.admanager.function.jql.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.event.ADUpdateEvent;
import com.raldefen.jira.plugins.admanager.function.jql.JqlSearchParams;
import com.raldefen.jira.plugins.admanager.function.jql.JqlSearchService;
import com.raldefen.jira.plugins.admanager.function.jql.JqlUserMatch;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class JqlSearchResultCacheManagerImpl implements JqlSearchResultCacheManager, InitializingBean, DisposableBean {
	private static final AdLogger log = AdLoggerFactory.getLogger(JqlSearchResultCacheManagerImpl.class);
	/**
	 * Entries expire 60 minutes after their last access, not after their creation.
	 */
	private static final int CACHE_EXPIRATION_IN_MINUTES = 60;
	private static final String CACHE_NAME = "deviniti.ad.jqlSearchResults";

	private final EventPublisher eventPublisher;
	private final JqlSearchService jqlSearchService;
	@Getter(AccessLevel.PRIVATE)
	private final Cache<JqlSearchParams, List<JqlUserMatch>> cache;

	@Inject
	public JqlSearchResultCacheManagerImpl(@ComponentImport EventPublisher eventPublisher, JqlSearchService jqlSearchService, @ComponentImport CacheManager cacheManager) {
		this.eventPublisher = eventPublisher;
		this.jqlSearchService = jqlSearchService;

		// The settings ask for a remote cache replicated by copy, with access-based expiry.
		CacheSettings cacheSettings = new CacheSettingsBuilder()
				.remote()
				.replicateViaCopy()
				.expireAfterAccess(CACHE_EXPIRATION_IN_MINUTES, TimeUnit.MINUTES)
				.build();
		// The loader runs on a miss, so each distinct JqlSearchParams key, compared by equals and
		// hashCode, triggers one service search until it expires or is cleared.
		cache = cacheManager.getCache(CACHE_NAME, (JqlSearchParams key) -> loadSearchResults(key), cacheSettings);
	}

	@EventListener
	public void onADUpdateEvent(ADUpdateEvent adUpdateEvent) {
		// Any update event drops all entries, not only the ones it may affect.
		clearCache();
	}

	@Override
	public void clearCache() {
		getCache().removeAll();
	}

	@Override
	public List<JqlUserMatch> getSearchResults(JqlSearchParams params) {
		// A null from the cache becomes an empty list, so callers never receive null.
		return Optional.ofNullable(cache.get(params)).orElse(Collections.emptyList());
	}

	@Nonnull
	private List<JqlUserMatch> loadSearchResults(JqlSearchParams params) {
		// Only the key, value and operator from the params reach the search.
		return jqlSearchService.getSearchResults(params.getKey(), params.getValue(), params.getOperator());
	}

	@Override
	public void destroy() {
		eventPublisher.unregister(this);
	}

	@Override
	public void afterPropertiesSet() {
		// Without this registration onADUpdateEvent is never called, and stale results stay until
		// they expire.
		eventPublisher.register(this);
	}
}
