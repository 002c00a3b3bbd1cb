// Stand-in for Jira's API type com.atlassian.jira.workflow.JiraWorkflow: only the members the plug-in calls.
package com.atlassian.jira.workflow;

import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Collection;

public interface JiraWorkflow {

    String getName();

    Collection<ActionDescriptor> getAllActions();

    /** The post functions of the transition (their args maps are the stored ones: changes are kept when the workflow is saved). */
    Collection<FunctionDescriptor> getPostFunctionsForTransition(ActionDescriptor actionDescriptor);
}
