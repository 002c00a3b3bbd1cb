// Stand-in for Jira's API type com.atlassian.jira.project.Project: only the members the plug-in calls.
package com.atlassian.jira.project;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.issuetype.IssueType;

import java.util.Collection;

public interface Project {

    Long getId();

    String getKey();

    String getName();

    Collection<IssueType> getIssueTypes();

    Collection<ProjectComponent> getComponents();
}
