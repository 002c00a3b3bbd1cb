// Stand-in for Crowd's API type com.atlassian.crowd.embedded.api.User: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface User {

    /** @return the user name, unique in Jira */
    String getName();
}
