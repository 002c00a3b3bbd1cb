/*
 * Keeps one LdapConnectionPool per distinct set of connection params in a process-wide enum
 * singleton, matching keys by the params' equals and hashCode. A pool that has been closed is
 * replaced on the next lookup, so callers always get an open pool or an exception.
 */
package com.raldefen.jira.plugins.admanager.ldap.api;

import static java.util.function.Predicate.not;

import com.raldefen.jira.plugins.admanager.ldap.api.request.LdapConnectionParams;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.CustomLog;

@CustomLog
public enum LdapConnectionPoolCache {

    INSTANCE {
        private final Map<LdapConnectionParams, LdapConnectionPool> poolCache = new ConcurrentHashMap<>();

        @Override
        public LdapConnectionPool getPool(LdapConnectionParams connectionParams) {
            // compute runs the remapping atomically for the key, so concurrent callers with equal
            // params share one pool; if building a pool throws, the map is left unchanged and the
            // exception propagates.
            return poolCache.compute(connectionParams, this::computeConnectionPool);
        }

        private LdapConnectionPool computeConnectionPool(LdapConnectionParams params, LdapConnectionPool existingPool) {
            // An open existing pool is kept; a missing or closed one is replaced by a newly built
            // pool.
            return Optional.ofNullable(existingPool)
                .filter(not(LdapConnectionPool::isPoolClosed))
                .orElseGet(() -> new LdapConnectionPool(params));
        }

    };

    protected abstract LdapConnectionPool getPool(LdapConnectionParams connectionParams);

    public static LdapConnectionPool getConnectionPool(LdapConnectionParams connectionParams) {
        return INSTANCE.getPool(connectionParams);
    }

}
