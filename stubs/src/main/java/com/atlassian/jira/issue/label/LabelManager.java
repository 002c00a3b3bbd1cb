// Stand-in for Jira's API type com.atlassian.jira.issue.label.LabelManager: only the members the plug-in calls.
package com.atlassian.jira.issue.label;

import java.util.Set;

public interface LabelManager {

    Set<Label> getLabels(Long issueId);
}
