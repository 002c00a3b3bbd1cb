// Stand-in for Jira's API type com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider: the base of post
// functions; reads the issue from the transient variables.
package com.atlassian.jira.workflow.function.issue;

import com.atlassian.jira.issue.MutableIssue;
import com.opensymphony.workflow.FunctionProvider;

import java.util.Map;

public abstract class AbstractJiraFunctionProvider implements FunctionProvider {

    /** The issue being transitioned: the transient variable "issue". */
    protected MutableIssue getIssue(Map transientVars) {
        return (MutableIssue) transientVars.get("issue");
    }
}
