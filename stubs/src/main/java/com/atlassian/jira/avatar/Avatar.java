// Stand-in for Jira's API type com.atlassian.jira.avatar.Avatar: only the members the plug-in calls.
package com.atlassian.jira.avatar;

public interface Avatar {

    Long getId();

    String getFileName();
}
