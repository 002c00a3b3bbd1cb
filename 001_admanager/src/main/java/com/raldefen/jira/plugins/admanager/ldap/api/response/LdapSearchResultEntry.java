/*
 * Pairs one UnboundID SearchResultEntry with its DN and its attributes converted to
 * LdapAttributes. Name lookups are delegated to that list, so they ignore case and return the
 * first match.
 */
package com.raldefen.jira.plugins.admanager.ldap.api.response;

import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.unboundid.ldap.sdk.SearchResultEntry;

import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class LdapSearchResultEntry {
    @Getter(lombok.AccessLevel.NONE)
    private static final AdLogger log = AdLoggerFactory.getLogger(LdapSearchResultEntry.class);

    /**
     * Kept so toString can print the whole entry as LDIF, and equals and hashCode compare it
     * together with dn and attributes.
     */
    private final SearchResultEntry searchResultEntry;
    private final String dn;
    private final LdapAttributes attributes;

    @Builder
    LdapSearchResultEntry(SearchResultEntry searchResultEntry, String dn, LdapAttributes attributes) {
        this.searchResultEntry = searchResultEntry;
        this.dn = dn;
        this.attributes = attributes;
    }

    public static LdapSearchResultEntry fromSearchResultEntry(SearchResultEntry searchResultEntry) {
        // The DN and attributes are read from the entry once, here. The builder itself does not
        // check that they agree with the wrapped entry.
        return builder()
                .dn(searchResultEntry.getDN())
                .attributes(LdapAttributes.toLdapAttributes(searchResultEntry.getAttributes()))
                .searchResultEntry(searchResultEntry)
                .build();
    }

    @Override
    public String toString() {
        return searchResultEntry.toLDIFString();
    }

    public Optional<LdapAttribute> findAttribute(String attrName) {
        return attributes.findAttribute(attrName);
    }

    public LdapAttribute getAttribute(String attrName) {
        return attributes.getAttribute(attrName);
    }

    public boolean hasAttribute(String attrName) {
        return attributes.hasAttribute(attrName);
    }
}
