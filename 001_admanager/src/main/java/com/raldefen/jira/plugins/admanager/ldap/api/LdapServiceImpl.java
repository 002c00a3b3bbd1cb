/*
 * Implements LdapService by turning the request params into UnboundID search, modify and add
 * requests and converting results and failures into the plugin's own types. Single-entry search,
 * modify and create run inside LdapConnectionHelper.withConnection, so their connection is
 * returned even on failure. The paged operations search, findFirst and count read pages through
 * PagedSearchResult, where the connection is returned by the iterator once the last page is read,
 * or by the method's own finally block. Every search uses subtree scope under the given base DN.
 */
package com.raldefen.jira.plugins.admanager.ldap.api;

import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapCreateException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapModifyException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapSearchException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.NotInDirectoryException;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapCreateParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapModifyParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapSearchParams;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Stream;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Performs paged search in Active Directory.
 * Also performs other ldap operations.
 * See {@link LdapService} for details.
 */
@CustomLog
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Component
public class LdapServiceImpl implements LdapService {

    @Override
    public Stream<LdapSearchResult> search(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException {

        // The connection stays checked out until the caller reads the returned stream to its end.
        LDAPConnection connection = LdapConnectionHelper.obtainConnection(connectionParams);
        // the paged iterator releases the connection after the last page
        return search(connection, searchParams).map(LdapSearchResult::fromSearchResult);
    }

    @Override
    public Optional<LdapSearchResult> findFirst(LdapConnectionParams connectionParams, LdapSearchParams searchParams)
            throws LdapException {
        LDAPConnection connection = LdapConnectionHelper.obtainConnection(connectionParams);
        // This changes the caller's params object, so it keeps page size 1 if reused afterwards.
        searchParams.setPageSize(1);
        try (var resultStream = search(connection, searchParams)) {
            return resultStream.findFirst().map(LdapSearchResult::fromSearchResult);
        } finally {
            // only the first page is read, so the paged iterator never releases the connection itself
            LdapConnectionHelper.closeOrRelease(connection);
        }
    }

    @Override
    public LdapSearchResultEntry searchForEntry(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException {

        // withConnection returns the connection even when the lookup throws
        // NotInDirectoryException or LdapSearchException.
        return LdapConnectionHelper.withConnection(
            connectionParams,
            connection -> searchForEntry(connection, searchParams)
        );
    }

    @Override
    public LdapResult modify(
        LdapConnectionParams connectionParams,
        LdapModifyParams modifyParams
    ) throws LdapException {

        // Runs the modify inside withConnection, so the connection is returned whether it succeeds
        // or throws.
        return LdapConnectionHelper.withConnection(
            connectionParams,
            connection -> modify(connection, modifyParams)
        );
    }

    @Override
    public LdapResult create(
            LdapConnectionParams connectionParams,
            LdapCreateParams createParams
    ) throws LdapException {

        // Runs the add inside withConnection, so the connection is returned whether it succeeds or
        // throws.
        return LdapConnectionHelper.withConnection(
                connectionParams,
                connection -> create(connection, createParams)
        );
    }

    @Override
    public long count(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException {
        // count reads every page, so the iterator's final hasNext call returns the connection.
        LDAPConnection connection = LdapConnectionHelper.obtainConnection(connectionParams);
        try (var resultStream = search(connection, searchParams)) {

            // Sums entries per page; for example pages of 1000, 1000 and 234 entries give 2234,
            // summed as int and widened to long.
            return resultStream.map(SearchResult::getEntryCount)
                    .reduce(0, Integer::sum);
        }
    }

    private Stream<SearchResult> search(
        LDAPConnection connection,
        LdapSearchParams searchParams
    ) {
        // Subtree scope searches the base entry and everything beneath it.
        SearchRequest searchRequest = new SearchRequest(
            searchParams.getBaseDn(),
            SearchScope.SUB,
            searchParams.getFilter());

        // Restricts which attributes the server returns for each entry.
        searchRequest.setAttributes(searchParams.getAttributes());

        // The page size from the params becomes the size in each page's paged results control.
        return PagedSearchResult.asStream(connection, searchRequest, searchParams.getPageSize());
    }

    private LdapSearchResultEntry searchForEntry(LDAPConnection connection, LdapSearchParams searchParams) {
        try {
            SearchRequest searchRequest = new SearchRequest(
                searchParams.getBaseDn(),
                SearchScope.SUB,
                searchParams.getFilter());

            searchRequest.setAttributes(searchParams.getAttributes());

            // UnboundID returns null when nothing matches, which becomes NotInDirectoryException,
            // and throws LDAPSearchException when more than one entry matches.
            return Optional.ofNullable(connection.searchForEntry(searchRequest))
                .map(LdapSearchResultEntry::fromSearchResultEntry)
                .orElseThrow(() -> new NotInDirectoryException(searchRequest));
        } catch (LDAPSearchException e) {
            throw new LdapSearchException(e);
        }
    }

    private LdapResult modify(LDAPConnection connection, LdapModifyParams modifyParams) throws LdapException {
        try {
            ModifyRequest modifyRequest = new ModifyRequest(modifyParams.getModifyDn(), modifyParams.getModifications());
            // UnboundID reports a rejected modify as LDAPException, so LdapResult.from receives
            // only completed results and failures surface as LdapModifyException.
            LDAPResult ldapResult = connection.modify(modifyRequest);
            return LdapResult.from(ldapResult);
        } catch (LDAPException e) {
            throw new LdapModifyException(e);
        }
    }

    private LdapResult create(LDAPConnection connection, LdapCreateParams createParams) throws LdapException {
        try {
            AddRequest addRequest = new AddRequest(createParams.getNewDn(), createParams.getAttributes());
            // A rejected add surfaces as LDAPException and is rethrown as LdapCreateException.
            LDAPResult ldapResult = connection.add(addRequest);
            return LdapResult.from(ldapResult);
        } catch (LDAPException e) {
            throw new LdapCreateException(e);
        }
    }
}
