// Stand-in for Jira's API type com.atlassian.jira.security.groups.GroupManager: only the members the plug-in calls.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {

    Collection<ApplicationUser> getUsersInGroup(Group group);

    boolean isUserInGroup(ApplicationUser user, String groupName);
}
