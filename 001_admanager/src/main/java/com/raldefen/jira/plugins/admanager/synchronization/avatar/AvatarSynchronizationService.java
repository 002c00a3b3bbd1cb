/*
 * Entry point for importing the avatars of all users for one connection configuration, taking
 * image data from the attribute named pictureFieldName and reporting a single result.
 */
package com.raldefen.jira.plugins.admanager.synchronization.avatar;

import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationResult;

import jakarta.annotation.Nonnull;

public interface AvatarSynchronizationService {

    /**
     * Imports all users' avatars.
     */
    SynchronizationResult importUsersAvatars(@Nonnull Configuration configuration, String pictureFieldName);

}
