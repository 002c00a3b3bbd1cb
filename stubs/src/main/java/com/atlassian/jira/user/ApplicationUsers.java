// Stand-in for Jira's API type com.atlassian.jira.user.ApplicationUsers: only the members the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;

public final class ApplicationUsers {

    private ApplicationUsers() {
    }

    /** @return the Jira user of the directory user (found by user name), or {@code null} for {@code null} */
    public static ApplicationUser from(User user) {
        return user == null ? null : ComponentAccessor.getUserManager().getUserByName(user.getName());
    }
}
