// Stand-in for Jira's API type com.atlassian.jira.issue.comments.Comment: only the members the plug-in calls.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface Comment {

    Long getId();

    ApplicationUser getAuthorApplicationUser();

    String getBody();

    Issue getIssue();
}
