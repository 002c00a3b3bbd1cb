/*
 * Creates, pools and disposes of UnboundID LDAP connections for the rest of the package.
 * setupConnection builds options and a socket factory from the params, then connects and binds;
 * setupConnectionPool turns one such bound connection into a pool. obtainConnection takes a
 * connection from the params' pool or opens a fresh one, depending on isUsePool. Each connection
 * handed out should go back through closeOrRelease, which returns pooled connections to their pool
 * and closes the rest, and withConnection wraps that obtain, use and return sequence around a
 * function.
 */
package com.raldefen.jira.plugins.admanager.ldap.api;

import com.raldefen.jira.plugins.admanager.ldap.api.exception.ConnectionPoolSetupException;
import com.raldefen.jira.plugins.admanager.ldap.api.exception.ConnectionSetupException;
import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.util.ssl.HostNameSSLSocketVerifier;

import java.security.NoSuchAlgorithmException;
import java.util.Optional;
import java.util.function.Function;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;

import lombok.AccessLevel;
import lombok.CustomLog;
import lombok.NoArgsConstructor;

@CustomLog
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class LdapConnectionHelper {
    /**
     * The pool opens two connections up front and keeps at most five; because createIfNecessary is
     * set, a request made while all five are busy gets a new connection instead of waiting.
     */
    private static final int INITIAL_CONNECTIONS = 2;
    private static final int MAX_CONNECTIONS = 5;

    /**
     * When connection pool is used, obtains one from the pool.
     * Otherwise sets-up new connection.
     *
     * @param connectionParams ldap connection params
     * @return ldap connection
     */
    static LDAPConnection obtainConnection(LdapConnectionParams connectionParams) {
        // The pooled branch goes through the LdapConnectionPool wrapper, which rethrows pool
        // failures as the unchecked ConnectionObtainingException.
        return connectionParams.isUsePool()
            ? connectionParams.getConnectionPool().getConnection()
            : setupConnection(connectionParams);
    }

    /**
     * Setup ad connection using specified params.
     *
     * @param connectionParams ldap connection params
     * @return ldap connection
     * @throws ConnectionSetupException in case any error occurs
     */
    static LDAPConnection setupConnection(LdapConnectionParams connectionParams) {

        LDAPConnectionOptions options = getConnectionOptions(connectionParams);
        // A null factory makes LDAPConnection use its default plain socket factory, so SSL depends
        // on this flag alone.
        SocketFactory socketFactory = getSocketFactory(connectionParams.isUseSSL());
        LDAPConnection connection = new LDAPConnection(socketFactory, options);

        try {
            // Connect must come before bind, since the bind request is sent over the connection
            // that connect establishes.
            connection.connect(connectionParams.getAddress(), connectionParams.getPort());
            connection.bind(connectionParams.getBindDn(), connectionParams.getPassword());

            return connection;
        } catch (LDAPException e) {
            // Closing here releases a socket that may already be open when the bind fails, before
            // the error is rethrown unchecked.
            connection.close();
            throw new ConnectionSetupException(e);
        }
    }

    /**
     * Setup ad connection pool using specified params.
     *
     * @param connectionParams ldap connection params
     * @return ldap connection pool
     * @throws ConnectionPoolSetupException in case any error occurs
     */
    static LDAPConnectionPool setupConnectionPool(LdapConnectionParams connectionParams) {
        // This bound connection becomes the pool's first member, and the pool uses it as the model
        // for the connections it adds.
        LDAPConnection connection = setupConnection(connectionParams);
        try {
            LDAPConnectionPool connectionPool = new LDAPConnectionPool(connection,
                INITIAL_CONNECTIONS, MAX_CONNECTIONS);
            connectionPool.setCreateIfNecessary(true);
            // Connections older than 30 seconds are retired and replaced by the pool.
            connectionPool.setMaxConnectionAgeMillis(30000); // 30 sec
            // An operation that fails because its connection has gone bad is retried on another
            // connection from the pool.
            connectionPool.setRetryFailedOperationsDueToInvalidConnections(true);
            connectionPool.setHealthCheck(new LDAPConnectionPoolHealthCheck());
            return connectionPool;
        } catch (LDAPException e) {
            throw new ConnectionPoolSetupException(e);
        }
    }

    /**
     * Works with connection, then closes/releases it.
     *
     * @param doWithConnection function to work with connection
     * @param connectionParams ldap connection params
     * @param <T>              type of result
     * @return results of {@code doWithConnection}
     */
    static <T> T withConnection(
        LdapConnectionParams connectionParams,
        Function<LDAPConnection, T> doWithConnection
    ) {
        // Starting from null lets the finally block run even when obtainConnection itself throws;
        // closeOrRelease ignores null.
        LDAPConnection connection = null;
        try {
            connection = obtainConnection(connectionParams);
            return doWithConnection.apply(connection);
        } finally {
            closeOrRelease(connection);
        }
    }

    static void closeOrRelease(LDAPConnection connection) {
        if (connection == null) {
            return;
        }

        // A connection taken from a pool reports that pool and is handed back to it; a standalone
        // connection reports none and is closed.
        Optional.ofNullable(connection.getConnectionPool())
            .ifPresentOrElse(
                pool -> pool.releaseConnection(connection),
                connection::close
            );
    }

    private static LDAPConnectionOptions getConnectionOptions(LdapConnectionParams connectionParams) {

        LDAPConnectionOptions options = new LDAPConnectionOptions();
        // When the response timeout expires, the outstanding request is abandoned on the server
        // instead of left running.
        options.setAbandonOnTimeout(true);
        options.setResponseTimeoutMillis(connectionParams.getResponseTimeout());
        options.setFollowReferrals(connectionParams.isFollowReferrals());
        // Checks that the server certificate matches the host name, with wildcard certificates
        // accepted.
        options.setSSLSocketVerifier(new HostNameSSLSocketVerifier(true));
        options.setUseSchema(true);
        // When pooling, connections share one schema copy instead of each reading it.
        options.setUsePooledSchema(connectionParams.isUsePool());
        // Synchronous mode runs requests on the calling thread without a background reader, one
        // operation at a time per connection.
        options.setUseSynchronousMode(true);

        return options;
    }

    private static SocketFactory getSocketFactory(boolean useSSL) {
        return useSSL ? getSSLSocketFactory() : null;
    }

    private static SocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getDefault();
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
