// Stand-in for Jira's API type com.atlassian.jira.user.UserPropertyManager: only the members the plug-in calls.
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {

    /** @return the user's stored properties (e.g. {@code user.avatar.id}); changes are kept */
    PropertySet getPropertySet(ApplicationUser user);
}
