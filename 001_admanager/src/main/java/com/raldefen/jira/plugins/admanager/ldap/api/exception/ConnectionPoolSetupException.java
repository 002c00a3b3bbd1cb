package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Thrown when a connection pool cannot be set up.
 */
public class ConnectionPoolSetupException extends LdapException {

    public ConnectionPoolSetupException(LDAPException cause) {
        super(cause.getMessage(), cause);
    }
}
