// Stand-in for Crowd's API type com.atlassian.crowd.embedded.api.Directory: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

import java.util.Map;

public interface Directory {

    Long getId();

    String getName();

    DirectoryType getType();

    /** @return the directory's settings, e.g. {@code ldap.url}, {@code ldap.userdn}, {@code ldap.basedn} */
    Map<String, String> getAttributes();
}
