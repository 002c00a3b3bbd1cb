/*
 * Runs the remove-from-group post function on an issue. createFunctionConfig wraps the issue and
 * descriptor arguments in a RemoveUserMembershipFunctionConfig, which execute casts back before
 * use. execute sends an analytics event tagged remove_user_from_group, asks
 * RemoveUserMembershipService to drop the membership, and posts the returned text as an issue
 * comment through the base class's helper. action() pairs the executor with
 * RemoveUserFromLdapGroupFactory.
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
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.RemoveUserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service.RemoveUserMembershipService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class RemoveUserMembershipFunction extends AbstractJiraFunctionExecutor implements UpdateDataFunctionProvider {

    private static final AdLogger log = AdLoggerFactory.getLogger(RemoveUserMembershipFunction.class);

    private final RemoveUserMembershipService userMembershipService;
    private final AnalyticsService analyticsService;

    @Inject
    public RemoveUserMembershipFunction(
            RemoveUserMembershipService userMembershipService,
            FunctionResultCommentHelper functionResultCommentHelper,
            AnalyticsService analyticsService) {
        // The base class keeps the comment helper that execute uses to post the result.
        super(functionResultCommentHelper);
        this.userMembershipService = userMembershipService;
        this.analyticsService = analyticsService;
    }

    @Override
    protected void execute(FunctionConfig functionConfig) {
        log.debug("Active Directory Attributes Sync - RemoveUserMembershipFunction: Start.");
        // Shares the event name with the add function; only the type value tells the two apart.
        // The event is sent before the service call.
        analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "remove_user_from_group"));
        // Safe only while createFunctionConfig returns this type; any other config throws
        // ClassCastException here.
        RemoveUserMembershipFunctionConfig config = (RemoveUserMembershipFunctionConfig) functionConfig;
        String result = userMembershipService.removeUserMembership(config);
        // The service's result string is written to the issue as the outcome of this run.
        functionResultCommentHelper.addCommentOnIssue(config, result);
        log.debug("Active Directory Attributes Sync - RemoveUserMembershipFunction: End.");
    }

    @Override
    protected FunctionConfig createFunctionConfig(Issue issue, Map<String, String> args) {
        // Creates the config type that execute expects.
        return new RemoveUserMembershipFunctionConfig(issue, args);
    }

    @Override
    public UpdateDataAction action() {
        // The same action value as RemoveUserFromLdapGroupFactory, so the configuration and the
        // executor resolve to each other.
        return UpdateDataAction.REMOVE_FROM_GROUP;
    }
}
