package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPSearchException;

/**
 * Thrown when a search in the directory fails.
 */
public class LdapSearchException extends LdapException {

    public LdapSearchException(LDAPSearchException cause) {
        super(cause.getMessage(), cause);
    }
}
