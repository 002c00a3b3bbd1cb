// Stand-in for Crowd's API type com.atlassian.crowd.embedded.api.Group: only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface Group {

    String getName();
}
