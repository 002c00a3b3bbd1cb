// Stand-in for Jira's API type com.atlassian.jira.plugin.workflow.WorkflowPluginFactory: the factory of a workflow function
// or condition module; gives the parameters of its templates and turns the submitted form into descriptor arguments.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.Map;

public interface WorkflowPluginFactory {

    /**
     * @param resourceName the velocity resource of the module: "input-parameters", "edit-parameters" or "view"
     * @param descriptor   the function or condition descriptor (not used for "input-parameters")
     */
    Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor);

    /** The descriptor arguments from the submitted form (each value a String[]). */
    Map<String, ?> getDescriptorParams(Map<String, Object> formParams);
}
