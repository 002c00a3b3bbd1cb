/*
 * Contract for the cached user search: looking up matches for a set of search parameters, and
 * dropping every cached result at once.
 */
package com.raldefen.jira.plugins.admanager.function.jql.cache;

import com.raldefen.jira.plugins.admanager.function.jql.JqlSearchParams;
import com.raldefen.jira.plugins.admanager.function.jql.JqlUserMatch;

import java.util.List;

public interface JqlSearchResultCacheManager {
	void clearCache();
	List<JqlUserMatch> getSearchResults(JqlSearchParams params);
}
