// Stand-in for Jira's API type com.atlassian.jira.bc.project.component.ProjectComponent: only the members the plug-in calls.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponent {

    String getName();
}
