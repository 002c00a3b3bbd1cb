/*
 * Runs when a workflow transition fires and hands the work to one provider chosen by the stored
 * action name. The name is read from the function arguments and mapped to an action through
 * UpdateDataAction.getAction. The first injected provider whose action() is that same object then
 * runs with the unchanged transient vars, args and property set. When no action resolves or no
 * provider matches, the function only logs its start and end.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata;

import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainEntity;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UpdateDataFunction
        extends AbstractJiraFunctionProvider {

    private static final AdLogger log = AdLoggerFactory.getLogger(UpdateDataFunction.class);

    private final List<UpdateDataFunctionProvider> functionProviders;

    @Override
    public void execute(Map transientVars, Map args, PropertySet propertySet)
            throws WorkflowException {
        log.debug("[Post Function] Update Data: Start.");

        // A missing argument becomes an empty string rather than null before the action lookup.
        String actionName = StringUtils.defaultString((String) args.get(MainEntity.ACTION_NAME));
        log.debug("[Post Function] Update Data action name: {}", actionName);

        // A missing match is silent: nothing is logged at error level and no exception is thrown.
        getFunctionProvider(actionName)
                .ifPresent(functionProvider -> execute(functionProvider, transientVars, args, propertySet));

        log.debug("[Post Function] Update Data: End.");
    }

    // Called from a lambda, so the checked WorkflowException is rethrown unchecked
    @SneakyThrows(WorkflowException.class)
    private void execute(
            UpdateDataFunctionProvider functionProvider,
            Map transientVars,
            Map args,
            PropertySet propertySet) {

        functionProvider.execute(transientVars, args, propertySet);
    }

    private Optional<UpdateDataFunctionProvider> getFunctionProvider(String actionName) {
        return UpdateDataAction.getAction(actionName)
                .flatMap(this::getFunctionProvider);
    }

    private Optional<UpdateDataFunctionProvider> getFunctionProvider(UpdateDataAction action) {
        return functionProviders.stream()
                .filter(provider -> provider.action() == action)
                .findFirst();
    }
}
