package com.raldefen.jira.plugins.admanager.synchronization.avatar;

import com.atlassian.jira.user.ApplicationUser;

/**
 * A failure to create the avatar surfaces as the unchecked AvatarCreateException.
 */
public interface AvatarService {

    /**
     * Sets the avatar for the user, reusing an existing custom avatar with the same image or adding a new one.
     */
    void setAvatar(ApplicationUser targetUser, byte[] avatarValue) throws AvatarCreateException;

}
