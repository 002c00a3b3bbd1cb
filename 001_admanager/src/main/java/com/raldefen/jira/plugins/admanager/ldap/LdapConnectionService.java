/*
 * Turns a stored connection configuration into requests for the injected LdapService. Every public
 * method first builds connection params from the configuration (address, port, SSL, bind DN,
 * password, a fixed one-minute timeout, referral and pool flags), then search params per base DN
 * carrying the configuration's page size. Searches, counts and connection tests fan out over
 * configuration.getBaseDNs(), while searchForEntry splits its own ";"-separated base DN string and
 * stops at the first hit. Modify and create convert AttributeModification values for a single DN.
 * Besides the injected service and constants the class holds no state between calls.
 */
package com.raldefen.jira.plugins.admanager.ldap;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.ldap.api.LdapService;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.LdapSearchException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.NotInDirectoryException;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapCreateParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapModifyParams;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapSearchParams;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResult;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapSearchResultEntry;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Ldap operations on the directory of a connection ({@link Configuration}):
 * builds the connection params from the configuration and runs searches over all its base DNs.
 */
@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class LdapConnectionService {

    private static final AdLogger log = AdLoggerFactory.getLogger(LdapConnectionService.class);

    /**
     * Matches every entry; used for connection tests, whole-entry reads and as the fallback for
     * blank filters.
     */
    private static final String ANY_ENTRY_FILTER = "(objectClass=*)";
    /**
     * Separator inside one base DN string, e.g. "ou=a,dc=x;ou=b,dc=x" yields two DNs.
     */
    private static final String BASE_DN_SEPARATOR = ";";
    /**
     * Passed to every connection; not configurable per connection.
     */
    private static final long RESPONSE_TIMEOUT_MILLIS = 60_000L;

    private final LdapService ldapService;

    /**
     * @return true when a connection can be set up and all base DNs of the configuration can be searched
     */
    public boolean canConnect(Configuration configuration) {
        try {
            // A connection setup failure escapes testConnection as LdapException and is caught
            // below, while per-DN search failures come back as a list.
            List<String> failedDNs = testConnection(configuration);
            if (!failedDNs.isEmpty()) {
                log.warn("Connection {}: search failed for base DNs: {}", configuration.getName(), failedDNs);
            }
            // Only an empty list counts as success, so one failing base DN out of three makes the
            // whole check false.
            return failedDNs.isEmpty();
        } catch (LdapException e) {
            log.warn("Connection {}: cannot connect: {}", configuration.getName(), e.getMessage());
            // Logged at INFO when the connection is in debug mode; the exception as last argument
            // is logged with its stack trace.
            log.debug(configuration, "Connection test failed:", e);
            return false;
        }
    }

    /**
     * Searches every base DN of the configuration for a single entry.
     *
     * @return base DNs for which the search failed
     * @throws LdapException when the connection cannot be set up
     */
    public List<String> testConnection(Configuration configuration) {
        // Built once and reused for every base DN.
        LdapConnectionParams connectionParams = toConnectionParams(configuration);
        List<String> failedDNs = new ArrayList<>();
        // Every base DN is tried even after a failure, so the caller gets the complete list of
        // failing DNs.
        for (String baseDn : configuration.getBaseDNs()) {
            try {
                // The returned entry is ignored: only whether findFirst throws matters.
                ldapService.findFirst(connectionParams, toSearchParams(configuration, baseDn, ANY_ENTRY_FILTER,
                        Collections.emptyList()));
            } catch (LdapSearchException e) {
                log.warn("Connection {}: test failed for base DN {}: {}", configuration.getName(), baseDn, e.getMessage());
                failedDNs.add(baseDn);
            }
        }
        return failedDNs;
    }

    /**
     * Paged search in all base DNs of the configuration. The search is done lazily, as the stream is consumed.
     */
    public Stream<LdapSearchResultEntry> search(Configuration configuration, String filter, List<String> attributes) {
        // Connection params are built eagerly, but search params, and with them filter parsing,
        // are created only as the stream is pulled, so a malformed filter throws during
        // consumption rather than when search returns.
        LdapConnectionParams connectionParams = toConnectionParams(configuration);
        // Results are concatenated in base DN order with no deduplication, so an entry under two
        // overlapping base DNs appears twice.
        return configuration.getBaseDNs().stream()
                .map(baseDn -> toSearchParams(configuration, baseDn, filter, attributes))
                .flatMap(searchParams -> ldapService.search(connectionParams, searchParams))
                .map(LdapSearchResult::getSearchResultEntries)
                .flatMap(List::stream);
    }

    public Stream<LdapSearchResultEntry> search(Configuration configuration, String filter, String... attributes) {
        // Calling it with no attributes gives an empty list, which asks for all user attributes.
        return search(configuration, filter, Arrays.asList(attributes));
    }

    /**
     * Searches the subtree of {@code baseDn} for the single entry matching {@code filter}.
     * {@code baseDn} may hold several DNs separated with ";" (like the configuration's base DN):
     * the first one containing the entry is used.
     *
     * @throws NotInDirectoryException when no entry is found
     */
    public LdapSearchResultEntry searchForEntry(Configuration configuration, String baseDn, String filter,
                                                List<String> attributes) {
        LdapConnectionParams connectionParams = toConnectionParams(configuration);
        // Null gives no DNs and blank segments are dropped, so "ou=a;;ou=b" yields two.
        List<String> baseDNs = splitBaseDn(baseDn);
        // Holds the latest miss, so the thrown exception names the last DN tried.
        NotInDirectoryException notFound = null;
        for (String dn : baseDNs) {
            try {
                // Returns on the first DN holding a match and later DNs are not searched;
                // exceptions other than NotInDirectoryException propagate at once.
                return ldapService.searchForEntry(connectionParams, toSearchParams(configuration, dn, filter, attributes));
            } catch (NotInDirectoryException e) {
                log.debug(configuration, "Entry not found in {}: {}", dn, e.getMessage());
                notFound = e;
            }
        }
        // When no DN was given (null or only separators) notFound stays null and a plain
        // LdapException is thrown instead.
        throw Objects.requireNonNullElseGet(notFound,
                () -> new LdapException("No base DN given to search for entry with filter " + filter));
    }

    /**
     * @return LDIF representation of the entry {@code dn} with all its user attributes
     */
    public String getAllAttributesString(Configuration configuration, String dn) {
        // The dn itself becomes the search base with the match-anything filter; since it goes
        // through searchForEntry, a dn containing ";" would be split like a base DN list.
        return searchForEntry(configuration, dn, ANY_ENTRY_FILTER, Collections.emptyList()).toString();
    }

    public LdapResult modifyAttributes(Configuration configuration, String dn, AttributeModification... modifications) {
        // Null modifications are dropped, but, unlike createEntry, entries without values are
        // kept; with REPLACE an empty value list removes the attribute in LDAP.
        LdapModifyParams modifyParams = LdapModifyParams.builder()
                .modifyDn(dn)
                .modifications(Arrays.stream(modifications)
                        .filter(Objects::nonNull)
                        .map(AttributeModification::toModification)
                        .collect(Collectors.toList()))
                .build();
        // Logged before sending, so the line appears even when the modify fails.
        log.debug(configuration, "Modifying entry {}: {}", dn, modifyParams.getModifications());
        return ldapService.modify(toConnectionParams(configuration), modifyParams);
    }

    /**
     * Creates the entry {@code dn}. Null modifications and attributes without values are skipped.
     */
    public LdapResult createEntry(Configuration configuration, String dn, List<AttributeModification> fields) {
        LdapCreateParams createParams = LdapCreateParams.builder()
                .newDn(dn)
                .attributes(fields.stream()
                        .filter(Objects::nonNull)
                        .filter(AttributeModification::hasValues)
                        .map(AttributeModification::toAttribute)
                        .collect(Collectors.toList()))
                .build();
        // Logs the raw list, including the skipped null or empty fields; byte values are left out
        // by AttributeModification's toString.
        log.debug(configuration, "Creating entry {} with attributes {}", dn, fields);
        return ldapService.create(toConnectionParams(configuration), createParams);
    }

    /**
     * @return number of entries matching {@code filter} in all base DNs of the configuration
     */
    public long count(Configuration configuration, String filter) {
        LdapConnectionParams connectionParams = toConnectionParams(configuration);
        // One count request per base DN, summed: e.g. 120 under one DN and 30 under another give
        // 150, and entries under overlapping DNs are counted twice.
        return configuration.getBaseDNs().stream()
                .map(baseDn -> toSearchParams(configuration, baseDn, filter, Collections.emptyList()))
                .mapToLong(searchParams -> ldapService.count(connectionParams, searchParams))
                .sum();
    }

    private static LdapConnectionParams toConnectionParams(Configuration configuration) {
        return LdapConnectionParams.builder()
                .address(configuration.getAddress())
                .port(configuration.getPort())
                .useSSL(configuration.isUseSSL())
                .bindDn(configuration.getUserDn())
                .password(configuration.getPasswordDecrypted())
                .responseTimeout(RESPONSE_TIMEOUT_MILLIS)
                .followReferrals(configuration.isFollowReferrals())
                .usePool(configuration.isConnectWithConnectionPool())
                .build();
    }

    private static LdapSearchParams toSearchParams(Configuration configuration, String baseDn, String filter,
                                                   List<String> attributes) {
        return LdapSearchParams.builder()
                .baseDn(baseDn)
                .filter(toFilter(filter))
                .attributes(attributes)
                .pageSize(configuration.getPageSize())
                .build();
    }

    // no filter means any entry
    private static Filter toFilter(String filter) {
        try {
            // Null or blank becomes (objectClass=*), so count(configuration, "") counts every
            // entry.
            return Filter.create(StringUtils.isNotBlank(filter) ? filter : ANY_ENTRY_FILTER);
        } catch (LDAPException e) {
            // A parse error is reported as a search exception, which testConnection would collect
            // per base DN like any failed search.
            throw new LdapSearchException(new LDAPSearchException(e));
        }
    }

    private static List<String> splitBaseDn(String baseDn) {
        return baseDn == null
                ? Collections.emptyList()
                : Arrays.stream(baseDn.split(BASE_DN_SEPARATOR))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toList());
    }
}
