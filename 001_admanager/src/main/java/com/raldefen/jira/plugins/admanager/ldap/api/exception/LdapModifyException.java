package com.raldefen.jira.plugins.admanager.ldap.api.exception;

import com.unboundid.ldap.sdk.LDAPException;

/**
 * Thrown when a modification of a directory entry fails.
 */
public class LdapModifyException extends LdapException {

    public LdapModifyException(LDAPException cause) {
        super(cause.getMessage(), cause);
    }
}
