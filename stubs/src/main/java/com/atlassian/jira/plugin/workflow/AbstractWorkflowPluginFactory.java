// Stand-in for Jira's API type com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory: picks the subclass's
// input/edit/view parameters by resource name and reads single form values.
package com.atlassian.jira.plugin.workflow;

import com.opensymphony.workflow.loader.AbstractDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractWorkflowPluginFactory implements WorkflowPluginFactory {

    public static final String RESOURCE_NAME_INPUT_PARAMETERS = "input-parameters";
    public static final String RESOURCE_NAME_EDIT_PARAMETERS = "edit-parameters";
    public static final String RESOURCE_NAME_VIEW = "view";

    @Override
    public Map<String, ?> getVelocityParams(String resourceName, AbstractDescriptor descriptor) {
        Map<String, Object> velocityParams = new HashMap<>();
        switch (resourceName) {
            case RESOURCE_NAME_INPUT_PARAMETERS -> getVelocityParamsForInput(velocityParams);
            case RESOURCE_NAME_EDIT_PARAMETERS -> getVelocityParamsForEdit(velocityParams, descriptor);
            case RESOURCE_NAME_VIEW -> getVelocityParamsForView(velocityParams, descriptor);
            default -> throw new IllegalArgumentException("Unknown workflow module resource: " + resourceName);
        }
        return velocityParams;
    }

    protected abstract void getVelocityParamsForInput(Map<String, Object> velocityParams);

    protected abstract void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    protected abstract void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor);

    /**
     * The single value of a form parameter (a String[] of one element, or a String).
     *
     * @throws IllegalArgumentException when the form has no such parameter or it has more than one value
     */
    protected String extractSingleParam(Map<String, ?> formParams, String paramName) {
        if (!formParams.containsKey(paramName)) {
            throw new IllegalArgumentException("Cannot find expected parameter '" + paramName + "' in parameters.");
        }
        Object value = formParams.get(paramName);
        if (value instanceof String[] values) {
            if (values.length != 1) {
                throw new IllegalArgumentException("Expected exactly one value for parameter '" + paramName
                        + "' but got " + values.length + ".");
            }
            return values[0];
        }
        if (value == null || value instanceof String) {
            return (String) value;
        }
        throw new IllegalArgumentException("Parameter '" + paramName + "' is neither a String nor a String[].");
    }
}
