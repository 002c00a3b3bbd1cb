// Stand-in for Jira's API type com.atlassian.jira.issue.IssueManager: only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.user.ApplicationUser;

public interface IssueManager {

    MutableIssue getIssueObject(Long id);

    Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail);
}
