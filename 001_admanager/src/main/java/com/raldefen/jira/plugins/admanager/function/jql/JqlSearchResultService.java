/*
 * Takes the cached user matches for a JQL search and keeps only the matches whose every matching
 * field the current user may see. It returns their usernames in the order the cache gives them.
 */
package com.raldefen.jira.plugins.admanager.function.jql;

import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.function.jql.cache.JqlSearchResultCacheManager;

import jakarta.inject.Inject;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Component
public class JqlSearchResultService {

    private final JqlSearchResultCacheManager jqlSearchResultCacheManager;
    private final VisibilityService visibilityService;

    public List<String> getFilteredUsersNames(JqlSearchParams jqlSearchParams) {
        return jqlSearchResultCacheManager.getSearchResults(jqlSearchParams).stream()
                .filter(this::hasCurrentUserAccessToJqlResult)
                .map(JqlUserMatch::getUserName)
                .collect(Collectors.toList());
    }

    /**
     * A match backed by several fields is dropped if any one of them is inaccessible. With an
     * empty field list, allMatch is true, so the match is kept.
     */
    private boolean hasCurrentUserAccessToJqlResult(JqlUserMatch userMatch) {
        return userMatch.getMatchingFieldsIds().stream().allMatch(visibilityService::hasCurrentUserAccessToField);
    }
}
