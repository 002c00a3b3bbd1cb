/*
 * Runs the add-to-group post function on an issue. createFunctionConfig wraps the issue and
 * descriptor arguments in an AddUserMembershipFunctionConfig, and execute relies on receiving that
 * type. execute records an analytics event, hands the config to AddUserMembershipService, and
 * posts the service's result text on the issue through the comment helper kept by the base class.
 * action() ties the executor to the factory that returns the same value.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changegroup;

import com.atlassian.jira.issue.Issue;
import com.google.common.collect.ImmutableMap;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.function.updatedata.AbstractJiraFunctionExecutor;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionResultCommentHelper;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionProvider;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.AddUserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service.AddUserMembershipService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AddUserToLdapGroupFunction extends AbstractJiraFunctionExecutor implements UpdateDataFunctionProvider {

    private static final AdLogger log = AdLoggerFactory.getLogger(AddUserToLdapGroupFunction.class);

    private final AddUserMembershipService userMembershipService;
    private final AnalyticsService analyticsService;

    /**
     * The comment helper goes to the superclass, which exposes it as the
     * functionResultCommentHelper field used in execute.
     */
    @Inject
    public AddUserToLdapGroupFunction(
            AddUserMembershipService userMembershipService,
            FunctionResultCommentHelper functionResultCommentHelper,
            AnalyticsService analyticsService) {
        super(functionResultCommentHelper);
        this.userMembershipService = userMembershipService;
        this.analyticsService = analyticsService;
    }

    @Override
    protected void execute(FunctionConfig functionConfig) {
        log.debug("Active Directory Attributes Sync - AddUserMembershipFunction: Start.");
        // The event is sent before the membership change, so it is recorded even if the service
        // call then throws.
        analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "add_user_to_group"));
        // This cast depends on createFunctionConfig below. A config of any other type fails here
        // with ClassCastException.
        AddUserMembershipFunctionConfig config = (AddUserMembershipFunctionConfig) functionConfig;
        String result = userMembershipService.addUserMembership(config);
        // Whatever text the service returns becomes the issue comment, so the comment shows this
        // run's outcome.
        functionResultCommentHelper.addCommentOnIssue(config, result);
        log.debug("Active Directory Attributes Sync - AddUserMembershipFunction: End.");
    }

    @Override
    protected FunctionConfig createFunctionConfig(Issue issue, Map<String, String> args) {
        // Builds the config that execute casts back to AddUserMembershipFunctionConfig.
        return new AddUserMembershipFunctionConfig(issue, args);
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.ADD_USER_TO_GROUP;
    }
}
