// Stand-in for Jira's API type com.atlassian.jira.project.version.VersionManager: only the members the plug-in calls.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface VersionManager {

    Collection<Version> getAllVersionsForProjects(Collection<Project> projects, boolean includeArchived);
}
