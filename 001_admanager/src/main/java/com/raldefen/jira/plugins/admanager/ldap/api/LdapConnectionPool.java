package com.raldefen.jira.plugins.admanager.ldap.api;

import com.raldefen.jira.plugins.admanager.ldap.api.exception.ConnectionObtainingException;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

import lombok.CustomLog;

/**
 * Container for ldap connection pool.
 * Abstracts things that are directly related to ldap pool creation.
 */
@CustomLog
public class LdapConnectionPool {

    private final LDAPConnectionPool connectionPool;

    /**
     * The pool is built eagerly, so connection or bind failures surface here as
     * ConnectionSetupException or ConnectionPoolSetupException.
     */
    LdapConnectionPool(LdapConnectionParams connectionParams) {
        connectionPool = LdapConnectionHelper.setupConnectionPool(connectionParams);
    }

    /**
     * Obtains connection from the pool.
     * Does not throw {@link LDAPException}.
     *
     * @return connection from connection pool
     */
    public LDAPConnection getConnection() {
        // Wraps the checked LDAPException so callers such as obtainConnection need no throws
        // clause.
        try {
            return connectionPool.getConnection();
        } catch (LDAPException e) {
            throw new ConnectionObtainingException(e);
        }
    }

    public boolean isPoolClosed() {
        return connectionPool.isClosed();
    }
}
