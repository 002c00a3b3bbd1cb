/*
 * Turns an UnboundID SearchResult into a list of LdapSearchResultEntry objects, one per returned
 * entry in the same order, and keeps nothing else from the response.
 */
package com.raldefen.jira.plugins.admanager.ldap.api.response;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Contains search response from ldap, reduced to its {@link LdapSearchResultEntry} entries.
 */
@ToString
@EqualsAndHashCode
@Getter
@Setter
@Builder
public class LdapSearchResult {
    private static final AdLogger log = AdLoggerFactory.getLogger(LdapSearchResult.class);

    /**
     * This list is used when the builder sets none. It is immutable, as is the empty list returned
     * for null input, so replace the list through the setter rather than adding to it.
     */
    @Builder.Default
    private List<LdapSearchResultEntry> searchResultEntries = Collections.emptyList();

    public static LdapSearchResult fromSearchResult(SearchResult searchResult) {
        return builder()
                .searchResultEntries(toLdapSearchResultEntries(searchResult.getSearchEntries()))
                .build();
    }

    static List<LdapSearchResultEntry> toLdapSearchResultEntries(List<SearchResultEntry> searchResultEntries) {
        // A null entry list yields an empty result instead of failing in the stream below.
        if (searchResultEntries == null)
            return Collections.emptyList();

        return searchResultEntries.stream()
                .map(LdapSearchResultEntry::fromSearchResultEntry)
                .collect(Collectors.toList());
    }
}
