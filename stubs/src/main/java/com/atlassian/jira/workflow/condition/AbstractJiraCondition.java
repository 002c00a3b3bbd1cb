// Stand-in for Jira's API type com.atlassian.jira.workflow.condition.AbstractJiraCondition: the base of workflow
// conditions; reads the issue from the transient variables.
package com.atlassian.jira.workflow.condition;

import com.atlassian.jira.issue.Issue;
import com.opensymphony.workflow.Condition;

import java.util.Map;

public abstract class AbstractJiraCondition implements Condition {

    /** The issue being transitioned: the transient variable "issue". */
    protected Issue getIssue(Map transientVars) {
        return (Issue) transientVars.get("issue");
    }
}
