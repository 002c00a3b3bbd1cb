// Stand-in for Atlassian Cache's API type com.atlassian.cache.CacheSettings: only the members the plug-in calls.
package com.atlassian.cache;

import java.util.Objects;

/**
 * Immutable cache settings made by {@link CacheSettingsBuilder}; {@code null} means "not set".
 */
public final class CacheSettings {

    private final Long expireAfterAccess;
    private final Boolean remote;
    private final Boolean replicateViaCopy;

    CacheSettings(Long expireAfterAccess, Boolean remote, Boolean replicateViaCopy) {
        this.expireAfterAccess = expireAfterAccess;
        this.remote = remote;
        this.replicateViaCopy = replicateViaCopy;
    }

    /** @return milliseconds after the last access at which an entry expires, or {@code null} for no expiry */
    public Long getExpireAfterAccess() {
        return expireAfterAccess;
    }

    public Boolean getRemote() {
        return remote;
    }

    public Boolean getReplicateViaCopy() {
        return replicateViaCopy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheSettings)) {
            return false;
        }
        CacheSettings that = (CacheSettings) o;
        return Objects.equals(expireAfterAccess, that.expireAfterAccess) && Objects.equals(remote, that.remote)
                && Objects.equals(replicateViaCopy, that.replicateViaCopy);
    }

    @Override
    public int hashCode() {
        return Objects.hash(expireAfterAccess, remote, replicateViaCopy);
    }

    @Override
    public String toString() {
        return "CacheSettings[expireAfterAccess=" + expireAfterAccess + ", remote=" + remote
                + ", replicateViaCopy=" + replicateViaCopy + "]";
    }
}
