/*
 * Package-private contract for the LDAP work itself: syncing avatars or attributes for a
 * configuration, and checking reachability, which the manager calls before either sync.
 */
package com.raldefen.jira.plugins.admanager.synchronization;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;

import jakarta.annotation.Nonnull;

interface SynchronizationService {

    SynchronizationResult synchronizeAvatars(@Nonnull Configuration configuration, String pictureFieldName);

    SynchronizationResult synchronizeAttributes(@Nonnull Configuration configuration);

    boolean canConnect(@Nonnull Configuration configuration);
}
