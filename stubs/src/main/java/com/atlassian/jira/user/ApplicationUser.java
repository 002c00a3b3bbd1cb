// Stand-in for Jira's API type com.atlassian.jira.user.ApplicationUser: only the members the plug-in calls.
package com.atlassian.jira.user;

public interface ApplicationUser {

    /** @return the user key: unique and unchanging */
    String getKey();

    /** @return the user name (login) */
    String getName();

    /** @return the user name (login), as {@link #getName()} */
    String getUsername();

    String getDisplayName();

    boolean isActive();
}
