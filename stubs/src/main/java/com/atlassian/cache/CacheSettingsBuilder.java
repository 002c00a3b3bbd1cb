// Stand-in for Atlassian Cache's API type com.atlassian.cache.CacheSettingsBuilder: only the members the plug-in calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {

    private Long expireAfterAccess;
    private Boolean remote;
    private Boolean replicateViaCopy;

    public CacheSettingsBuilder expireAfterAccess(long expireAfter, TimeUnit timeUnit) {
        if (expireAfter < 0) {
            throw new IllegalArgumentException("expireAfter must not be negative: " + expireAfter);
        }
        this.expireAfterAccess = timeUnit.toMillis(expireAfter);
        return this;
    }

    public CacheSettingsBuilder remote() {
        this.remote = Boolean.TRUE;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        this.replicateViaCopy = Boolean.TRUE;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, remote, replicateViaCopy);
    }
}
