// Stand-in for Jira's API type com.atlassian.jira.service.JiraServiceContainer: only the members the plug-in calls.
package com.atlassian.jira.service;

/** A configured Jira service (the plug-in only checks whether one exists). */
public interface JiraServiceContainer {
}
