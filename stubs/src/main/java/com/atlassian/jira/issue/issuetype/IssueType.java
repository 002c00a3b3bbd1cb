// Stand-in for Jira's API type com.atlassian.jira.issue.issuetype.IssueType: an issue type of a project.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;

public interface IssueType extends IssueConstant {
}
