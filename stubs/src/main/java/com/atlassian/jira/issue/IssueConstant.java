// Stand-in for Jira's API type com.atlassian.jira.issue.IssueConstant: only the members the plug-in calls.
package com.atlassian.jira.issue;

public interface IssueConstant {

    String getName();
}
