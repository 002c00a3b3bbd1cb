package com.raldefen.jira.plugins.admanager.ldap.api.request;

import com.raldefen.jira.plugins.admanager.ldap.api.LdapConnectionPool;
import com.raldefen.jira.plugins.admanager.ldap.api.LdapConnectionPoolCache;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * Params necessary to connect to Active Directory.
 * Value object: equal params share the same connection pool (see {@link LdapConnectionPoolCache}).
 */
@Value
@Builder
public class LdapConnectionParams {
    String address;
    int port;
    boolean useSSL;
    String bindDn;
    @ToString.Exclude
    String password;
    long responseTimeout;
    boolean followReferrals;
    boolean usePool;

    public LdapConnectionPool getConnectionPool() {
        return LdapConnectionPoolCache.getConnectionPool(this);
    }
}
