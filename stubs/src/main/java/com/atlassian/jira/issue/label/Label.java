// Stand-in for Jira's API type com.atlassian.jira.issue.label.Label: only the members the plug-in calls.
package com.atlassian.jira.issue.label;

public interface Label {

    String getLabel();
}
