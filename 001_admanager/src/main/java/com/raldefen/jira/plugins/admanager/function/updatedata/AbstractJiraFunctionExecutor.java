package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.workflow.WorkflowException;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Map;

import lombok.RequiredArgsConstructor;

/**
 * Base for workflow post functions: builds the function config and runs it
 * only when the license is valid, otherwise leaves a comment on the issue.
 */
@RequiredArgsConstructor
public abstract class AbstractJiraFunctionExecutor extends AbstractJiraFunctionProvider {

    protected final FunctionResultCommentHelper functionResultCommentHelper;

    /**
     * Run the function for the issue from the transient variables
     *
     * @param transientVars transient variables
     * @param args function args
     * @param propertySet property set
     * @throws WorkflowException if workflow error is occur
     */
    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet) throws WorkflowException {
        final Issue issue = getIssue(transientVars);

        // The config is built before the license check because the invalid-license comment needs
        // the issue and comment mode it carries.
        final FunctionConfig config = createFunctionConfig(issue, args);
        // With an invalid license nothing runs except the comment attempt. That comment still
        // obeys the configured mode, so "disabled" leaves no trace on the issue.
        if (LicenseUtils.isLicenseValid()) {
            execute(config);
        } else {
            functionResultCommentHelper.addInvalidLicenseCommentOnIssue(config);
        }
    }

    /**
     * Subclasses parse their own args here. This is called even when the license is invalid.
     */
    protected abstract FunctionConfig createFunctionConfig(Issue issue, Map<String, String> args);

    /**
     * Runs only after the license check has passed.
     */
    protected abstract void execute(FunctionConfig functionConfig);

}
