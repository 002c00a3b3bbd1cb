/*
 * Unchecked exception that wraps the cause when an avatar cannot be created.
 */
package com.raldefen.jira.plugins.admanager.synchronization.avatar;

public class AvatarCreateException extends RuntimeException {
    public AvatarCreateException(Throwable cause) {
        super(cause);
    }
}
