/*
 * Iterates over an LDAP search one page at a time with the simple paged results control, carrying
 * the server's resume cookie from each response into the next request. asStream wraps the iterator
 * in a sequential stream; each next sends one search, and hasNext decides from the stored cookie
 * whether another page exists. When no page remains, hasNext returns the connection through
 * LdapConnectionHelper.closeOrRelease. The same SearchRequest is given a new control before every
 * page, so one instance should not be used from several threads.
 */
package com.raldefen.jira.plugins.admanager.ldap.api;

import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapSearchException;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.util.LDAPTestUtils;

import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

/**
 * Represents iterator that iterates over paged search results.
 * Abstracts the logic of paging.
 */
@CustomLog
@RequiredArgsConstructor
class PagedSearchResult implements Iterator<SearchResult> {

    /**
     * The empty cookie serves twice: sent on the first request it starts from the beginning, and
     * stored after a response it marks that no pages remain.
     */
    private final ASN1OctetString emptyCookie = new ASN1OctetString();

    private ASN1OctetString resumeCookie = emptyCookie;
    /**
     * Forces the first page to be fetched even though the cookie starts out empty.
     */
    private boolean isFirst = true;
    private int page = 0;

    private final LDAPConnection connection;
    private final SearchRequest searchRequest;
    private final int pageSize;

    static Stream<SearchResult> asStream(LDAPConnection connection, SearchRequest searchRequest, int pageSize) {
        Iterator<SearchResult> iterator = new PagedSearchResult(connection, searchRequest, pageSize);
        // The number of pages is unknown in advance, hence a spliterator of unknown size.
        var spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED | Spliterator.IMMUTABLE);
        return StreamSupport
            .stream(spliterator, false)
            .filter(Objects::nonNull);
    }

    @Override
    public boolean hasNext() {
        // Example with page size 100 and 250 matches: pages one and two leave a non-empty cookie,
        // page three comes back with an empty one, so the next call returns false and returns the
        // connection.
        boolean hasNext = isFirst || resumeCookie.getValueLength() > 0;
        // close connection when last page is reached
        if (!hasNext) close();
        return hasNext;
    }

    @Override
    public SearchResult next() {
        page++;
        isFirst = false;
        // Marked non-critical, so a server that ignores paging answers in one response without the
        // control, which ends iteration after that page.
        searchRequest.setControls(new SimplePagedResultsControl(pageSize, resumeCookie, false));

        log.debug("Getting next page (" + page + ") for connection: " + connection + " and request: " + searchRequest);
        return getLdapSearchResult()
                .map(this::setCookieAndReturnResult)
                .orElseGet(this::setEmptyCookie);
    }

    private void close() {
        LdapConnectionHelper.closeOrRelease(connection);
    }

    private Optional<SearchResult> getLdapSearchResult() {
        try {
            SearchResult searchResult = connection.search(searchRequest);
            return Optional.of(searchResult);
        } catch (LDAPSearchException e) {
            log.error("Active Directory Attributes Sync - search has failed:", e);
            // On failure the connection is closed directly and the error rethrown unchecked as
            // LdapSearchException.
            connection.close();
            throw new LdapSearchException(e);
        }
    }

    private SearchResult setCookieAndReturnResult(SearchResult searchResult) {
        resumeCookie = getResumeCookie(searchResult);
        return searchResult;
    }

    private SearchResult setEmptyCookie() {
        resumeCookie = emptyCookie;
        return null;
    }

    private ASN1OctetString getResumeCookie(SearchResult searchResult) {
        return getSimplePagedResultsControl(searchResult)
            .filter(SimplePagedResultsControl::moreResultsToReturn)
            .map(SimplePagedResultsControl::getCookie)
            .orElse(emptyCookie);
    }

    private Optional<SimplePagedResultsControl> getSimplePagedResultsControl(SearchResult searchResult) {
        try {
            // assertHasControl throws AssertionError when the response has no paged control; it is
            // caught below so paging simply stops.
            LDAPTestUtils.assertHasControl(searchResult, SimplePagedResultsControl.PAGED_RESULTS_OID);
            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);
            return Optional.ofNullable(responseControl);
        } catch (LDAPException | AssertionError e) {
            log.error("Active Directory Attributes Sync - could not retrieve response controls.");
            return Optional.empty();
        }
    }
}
