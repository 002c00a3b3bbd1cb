package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Thrown when a creation of a directory entry fails.
 */
public class LdapCreateException extends LdapException {

    public LdapCreateException(LDAPException cause) {
        super(cause.getMessage(), cause);
    }
}
