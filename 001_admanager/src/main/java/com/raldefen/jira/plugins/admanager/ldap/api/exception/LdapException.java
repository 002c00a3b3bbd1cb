package com.raldefen.jira.plugins.admanager.ldap.api.exception;

/**
 * Base of the exceptions thrown by ldap operations.
 * Unchecked, so that it can be thrown from within lambdas and streams.
 */
public class LdapException extends RuntimeException {

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }
}
