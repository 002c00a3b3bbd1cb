/*
 * Supplies the single secret key used for encryption through a cluster-wide Atlassian cache that
 * holds one entry. On a miss the cache calls getKey. It reads the key file through
 * EncryptionKeyManager, or generates and saves a new key first when the file is absent. Nodes
 * share the cached key, which is replicated by copy, instead of each node reading its own disk.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception.KeyDoesNotExist;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.Key;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.stereotype.Component;

@Component
public class EncryptionKeyCache {

    private static final AdLogger log = AdLoggerFactory.getLogger(EncryptionKeyCache.class);

    /**
     * Expiry counts from the last access, so a key read at least daily stays cached; after a day
     * unused, the next read reloads it from the file.
     */
    private static final int CACHE_EXPIRATION_IN_DAYS = 1;
    private static final String CACHE_NAME = "deviniti.ad.EncryptionKeyCache";

    @Getter(AccessLevel.PRIVATE)
    private final Cache<String, Key> cache;
    private final EncryptionKeyManager encryptionKeyManager;

    @Inject
    public EncryptionKeyCache(
            @ComponentImport CacheManager cacheManager,
            EncryptionKeyManager encryptionKeyManager) {
        this.encryptionKeyManager = encryptionKeyManager;

        CacheSettings cacheSettings = new CacheSettingsBuilder()
                .remote()
                .replicateViaCopy()
                .expireAfterAccess(CACHE_EXPIRATION_IN_DAYS, TimeUnit.DAYS)
                .build();

        this.cache = cacheManager.getCache(
                CACHE_NAME,
                this::getKey,
                cacheSettings
        );
    }

    /**
     * Always gets key from cache, so key requires to be synced between nodes.
     */
    public Key getCachedKey() {
        // This fixed name means the cache only ever holds one entry, and getKey ignores the name
        // it is given.
        return cache.get("SECRET_KEY");
    }

    // null when the key cannot be read or created: nothing is cached, so the next call tries again
    private Key getKey(String s) {
        try {
            return encryptionKeyManager.getKey();
        } catch (KeyDoesNotExist e) {
            return tryGenerateKey();
        } catch (IOException e) {
            log.error("Could not read key.", e);
            return null;
        }
    }

    private Key tryGenerateKey() {
        try {
            // Reading the key back returns exactly what was stored; a failure in either step,
            // including directory creation, ends in null.
            encryptionKeyManager.generateAndSaveKey();
            return encryptionKeyManager.getKey();
        } catch (Exception e) {
            log.error("Could not create key.", e);
            return null;
        }
    }
}
