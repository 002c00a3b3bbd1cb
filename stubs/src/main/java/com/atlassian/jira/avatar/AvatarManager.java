// Stand-in for Jira's API type com.atlassian.jira.avatar.AvatarManager: only the members the plug-in calls.
package com.atlassian.jira.avatar;

import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface AvatarManager {

    /** @return the custom (uploaded) avatars of the given type owned by the object with this id, e.g. a user key */
    List<Avatar> getCustomAvatarsForOwner(IconType iconType, String ownerId);

    /**
     * Stores a new custom avatar from the image data.
     *
     * @param croppingSelection part of the image to keep, or {@code null} for all of it
     */
    Avatar create(String fileName, String contentType, IconType iconType, IconOwningObjectId owner,
            InputStream imageData, Selection croppingSelection) throws IOException;
}
