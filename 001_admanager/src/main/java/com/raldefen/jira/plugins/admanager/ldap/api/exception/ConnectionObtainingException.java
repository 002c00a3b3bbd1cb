package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Thrown when a connection cannot be obtained from the connection pool.
 */
public class ConnectionObtainingException extends LdapException {

    public ConnectionObtainingException(LDAPException cause) {
        super(cause.getMessage(), cause);
    }
}
