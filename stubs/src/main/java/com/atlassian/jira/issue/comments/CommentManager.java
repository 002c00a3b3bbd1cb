// Stand-in for Jira's API type com.atlassian.jira.issue.comments.CommentManager: only the members the plug-in calls.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

public interface CommentManager {

    Comment create(Issue issue, ApplicationUser author, String body, boolean dispatchEvent);
}
