/*
 * Login and global-admin checks that the REST access filters rely on.
 */
package com.raldefen.jira.plugins.admanager.rest.auth;

public interface UserAuthorisationService {

    boolean isLoggedInUser();

    boolean isCurrentUserGlobalAdmin();
}
