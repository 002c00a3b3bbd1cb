/*
 * A workflow function provider tagged with the action it handles.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.opensymphony.workflow.FunctionProvider;

public interface UpdateDataFunctionProvider
        extends FunctionProvider {

    UpdateDataAction action();

}
