package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Thrown when a connection to the directory cannot be set up or bound.
 */
public class ConnectionSetupException extends LdapException {

    public ConnectionSetupException(LDAPException cause) {
        super(cause.getMessage(), cause);
    }
}
