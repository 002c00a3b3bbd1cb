/*
 * Sets a Jira user's avatar from raw image bytes and avoids duplicates by using the MD5 hash of
 * those bytes. The hash is built into the file name of every avatar this class creates. A later
 * call with identical bytes therefore finds the existing custom avatar by its file name instead of
 * creating another one. The chosen avatar's id is then written to the user's "user.avatar.id"
 * property.
 */
package com.raldefen.jira.plugins.admanager.synchronization.avatar;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.icon.IconOwningObjectId;
import com.atlassian.jira.icon.IconType;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.hash.Hashing;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.opensymphony.module.propertyset.PropertySet;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@AllArgsConstructor(onConstructor = @__(@Inject))
@Component
public class AvatarServiceImpl implements AvatarService {

    private static final AdLogger log = AdLoggerFactory.getLogger(AvatarServiceImpl.class);

    public static final String IMAGE_PNG_MIME_TYPE = "image/png";

    private static final String FILE_NAME_PATTERN = "%s.%s";

    @ComponentImport
    AvatarManager avatarManager;

    UserPropertyManager userPropertyManager;

    @Override
    public void setAvatar(ApplicationUser targetUser, byte[] avatarValue) throws AvatarCreateException {
        // Guava renders the MD5 digest as a lowercase hexadecimal string, which is both the search
        // key and the file-name stem.
        final String imgHash = getImgHash(avatarValue);

        // orElseGet makes creation lazy, so a new avatar is stored only when none of the user's
        // custom avatars matches.
        Avatar avatar = findAvatar(targetUser, imgHash)
                .orElseGet(() -> createAvatar(targetUser, avatarValue, imgHash));

        log.debug("Setting avatar for user {}", targetUser.getKey());
        setCustomUserAvatar(targetUser, avatar.getId());
    }

    private String getImgHash(byte[] avatarValue) {
        return Hashing.md5()
                .hashBytes(avatarValue)
                .toString();
    }

    private Avatar createAvatar(ApplicationUser targetUser, byte[] avatarValue, String imgHash) {
        InputStream image;
        Avatar newAvatar;
        try {
            image = new ByteArrayInputStream(avatarValue);
            newAvatar = createNewAvatar(targetUser, image, imgHash);
            log.debug("Created avatar for user {}", targetUser.getKey());
        } catch (IOException e) {
            // The checked IOException is wrapped so that it can leave the orElseGet lambda.
            // AvatarSynchronizationServiceImpl catches this type and counts the user as failed.
            throw new AvatarCreateException(e);
        }
        return newAvatar;
    }

    private Optional<Avatar> findAvatar(ApplicationUser targetUser, String imgHash) {
        return getUserAvatars(targetUser)
                .stream()
                .filter(avatar -> hasSameName(imgHash, avatar))
                .findFirst();
    }

    private List<Avatar> getUserAvatars(ApplicationUser targetUser) {
        return avatarManager.getCustomAvatarsForOwner(IconType.USER_ICON_TYPE, targetUser.getKey());
    }

    private boolean hasSameName(String imgHash, Avatar ownedAvatar) {
        // The check uses contains rather than equals, so any owned avatar whose file name includes
        // the hash matches, and findAvatar takes the first such avatar.
        return ownedAvatar.getFileName().contains(imgHash);
    }

    private Avatar createNewAvatar(ApplicationUser targetUser, InputStream image, String hashedImg) throws IOException {
        // Every created avatar is declared as PNG, whatever format the bytes actually hold.
        String mimeType = IMAGE_PNG_MIME_TYPE;
        String mimeTypeExt = getMimeTypeExt(mimeType);
        // A hash "h" with extension "png" gives the file name "h.png".
        String imageFileName = String.format(FILE_NAME_PATTERN, hashedImg, mimeTypeExt);
        IconOwningObjectId owner = new IconOwningObjectId(targetUser.getKey());
        return avatarManager.create(imageFileName, mimeType, IconType.USER_ICON_TYPE, owner, image, null);
    }

    private String getMimeTypeExt(String mimeType) {
        // Takes the text after the first '/', so "image/png" gives "png". Without a '/', indexOf
        // returns -1 and the whole string is kept.
        String mimeTypeExt = mimeType.substring(mimeType.indexOf('/') + 1);
        return decodeMimeExt(mimeTypeExt);
    }

    private String decodeMimeExt(String mimeExt) {
        // A non-standard subtype such as "x-png" becomes "png". Anything MimeExt does not list,
        // including "png" itself, is returned unchanged.
        return MimeExt
                .getStandardMimeExt(mimeExt)
                .orElse(mimeExt);
    }

    private void setCustomUserAvatar(ApplicationUser targetUser, Long avatarId) {
        PropertySet userProperties = userPropertyManager.getPropertySet(targetUser);
        userProperties.setLong("user.avatar.id", avatarId);
    }
}
