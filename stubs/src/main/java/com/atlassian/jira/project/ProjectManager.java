// Stand-in for Jira's API type com.atlassian.jira.project.ProjectManager: only the members the plug-in calls.
package com.atlassian.jira.project;

public interface ProjectManager {

    Project getProjectObj(Long id);
}
