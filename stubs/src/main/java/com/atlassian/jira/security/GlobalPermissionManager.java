// Stand-in for Jira's API type com.atlassian.jira.security.GlobalPermissionManager: only the members the plug-in calls.
package com.atlassian.jira.security;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GlobalPermissionManager {

    /** @return whether the user ({@code null}: anonymous) has the global permission */
    boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);

    /** @return the groups granted the global permission */
    Collection<Group> getGroupsWithPermission(GlobalPermissionKey permissionKey);
}
