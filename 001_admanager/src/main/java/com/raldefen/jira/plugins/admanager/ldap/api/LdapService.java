package com.raldefen.jira.plugins.admanager.ldap.api;

import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapCreateParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapModifyParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapSearchParams;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Defines paged search and modify operations in AD.
 */
public interface LdapService {

    /**
     * Perform paged search in Active Directory with parameters specified in {@code searchParams}.
     * Establishes new connection if connection pool is not used.
     *
     * @param connectionParams params necessary to connect to Active Directory
     * @param searchParams     params for ldap query
     * @return stream of results of search operation
     * @throws LdapException in case of search or connection errors
     */
    Stream<LdapSearchResult> search(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException;

    /**
     * Perform paged search in Active Directory with parameters specified in
     * {@code searchParams}, returns the first result.
     * Establishes new connection if connection pool is not used.
     *
     * @param connectionParams params necessary to connect to Active Directory
     * @param searchParams     params for ldap query
     * @return optional of first result of search operation
     * @throws LdapException in case of search or connection errors
     */
    Optional<LdapSearchResult> findFirst(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException;

    /**
     * Perform search operation which is expected to return a single directory entry.
     * If it is not the case than exception thrown.
     *
     * @param connectionParams params necessary to connect to Active Directory
     * @param searchParams     params for ldap query
     * @return ldap search result entry
     * @throws LdapException in case of search or connection error
     */
    LdapSearchResultEntry searchForEntry(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException;

    /**
     * Performs modify operation in Active Directory.
     *
     * @param connectionParams params necessary to connect to Active Directory
     * @param modifyParams     ldap modify params
     * @return ldap result
     */
    LdapResult modify(
        LdapConnectionParams connectionParams,
        LdapModifyParams modifyParams
    ) throws LdapException;

    /**
     * Performs create operation in Active Directory.
     *
     * @param connectionParams params necessary to connect to Active Directory
     * @param createParams     ldap create params
     * @return ldap result
     */
    LdapResult create(
        LdapConnectionParams connectionParams,
        LdapCreateParams createParams
    ) throws LdapException;

    /**
     * Performs count of all elements in Active Directory with matching criteria
     *
     * @param connectionParams ldap connection params
     * @param searchParams     ldap search params
     * @return counted elements
     */
    long count(
        LdapConnectionParams connectionParams,
        LdapSearchParams searchParams
    ) throws LdapException;
}
