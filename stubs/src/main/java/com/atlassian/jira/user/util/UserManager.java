// Stand-in for Jira's API type com.atlassian.jira.user.util.UserManager: only the members the plug-in calls.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface UserManager {

    /** @return the user with this key, or {@code null} */
    ApplicationUser getUserByKey(String userKey);

    /** @return the user with this user name, or {@code null} */
    ApplicationUser getUserByName(String userName);

    /**
     * @return the user with this user name; for a name no user has, a stand-in user with key and name equal to
     *         the given (lower-cased) name and not active; {@code null} only for a {@code null} name
     */
    ApplicationUser getUserByNameEvenWhenUnknown(String userName);

    Collection<ApplicationUser> getAllApplicationUsers();

    int getTotalUserCount();
}
