/*
 * Contract each action implements so the main factory can build that action's screens, store its
 * arguments and pick it by name.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.opensymphony.workflow.loader.FunctionDescriptor;

import java.util.Map;

public interface UpdateDataFunctionFactory {

    UpdateDataAction action();

    Map<String, String> getDescriptorParams(Map<String, Object> formParams);

    Object getVelocityParamsForView(FunctionDescriptor descriptor);

    Object getVelocityParamsForInput();

    Object getVelocityParamsForEdit(FunctionDescriptor descriptor);

    default String actionName() {
        return action().getName();
    }

    /**
     * The comparison ignores case. A null name gives false.
     */
    default boolean isForName(String actionName) {
        return actionName().equalsIgnoreCase(actionName);
    }

}
