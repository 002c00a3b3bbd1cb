// Stand-in for Jira's API type com.atlassian.jira.project.version.Version: only the members the plug-in calls.
package com.atlassian.jira.project.version;

public interface Version {

    String getName();
}
