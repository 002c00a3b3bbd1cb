/*
 * Runs the create-user post function when a workflow transition fires. The base class builds the
 * config through createFunctionConfig and then calls execute. execute records an analytics event
 * and validates the config and issue values through CreateUserDataFactory. If validation passes,
 * it derives the new user's DN, asks UserService to create the entry and, when configured, adds
 * the user to a group. The result message, or the list of validation errors, is written as a
 * comment on the issue.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableMap;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.UserService;
import com.raldefen.jira.plugins.admanager.function.updatedata.AbstractJiraFunctionExecutor;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionResultCommentHelper;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionProvider;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.config.AddUserMembershipFunctionConfig;
import com.raldefen.jira.plugins.admanager.function.updatedata.changegroup.service.AddUserMembershipService;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

/**
 * The Lombok annotation makes every instance field private and final; the constructor is written
 * by hand because the superclass needs the comment helper.
 */
@Component
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@SuppressWarnings("SpringJavaInjectionPointsAutowiringInspection")
public class CreateNewUserFunction extends AbstractJiraFunctionExecutor implements UpdateDataFunctionProvider {

    private static final AdLogger log = AdLoggerFactory.getLogger(CreateNewUserFunction.class);

    @ComponentImport
    CustomFieldManager customFieldManager;

    UserService userService;

    AddUserMembershipService addUserMembershipService;

    ConfigurationRepository configurationRepository;

    AnalyticsService analyticsService;

    /**
     * Passes the comment helper up to AbstractJiraFunctionExecutor and keeps the remaining
     * services for execute.
     */
    @Inject
    public CreateNewUserFunction(FunctionResultCommentHelper functionResultCommentHelper,
                                 CustomFieldManager customFieldManager,
                                 UserService userService,
                                 AddUserMembershipService addUserMembershipService,
                                 ConfigurationRepository configurationRepository,
                                 AnalyticsService analyticsService) {
        super(functionResultCommentHelper);
        this.customFieldManager = customFieldManager;
        this.configurationRepository = configurationRepository;
        this.userService = userService;
        this.addUserMembershipService = addUserMembershipService;
        this.analyticsService = analyticsService;
    }

    @Override
    protected void execute(FunctionConfig config) {
        // The event is sent before validation, so runs that later fail validation are counted too.
        analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "create_user"));

        // The cast relies on createFunctionConfig below always returning a
        // CreateUserFunctionConfig.
        CreateUserFunctionConfig functionConfig = (CreateUserFunctionConfig) config;
        CreateUserDataFactory createUserDataFactory = new CreateUserDataFactory(functionConfig,
                customFieldManager, configurationRepository);

        // A factory is built per run because it captures the issue and looks up that run's
        // connection and custom fields.
        List<String> errors = createUserDataFactory.checkValidityAndProvideErrors();
        // List.equals compares elements, so this is true for any empty error list, whatever its
        // implementation.
        if (Objects.equals(Collections.emptyList(), errors)) {
            // These getters are only reached after validation, because getCreateUserData reads
            // values and splits the object-class string without null checks.
            Configuration configuration = createUserDataFactory.getConfiguration();
            CreateUserData userData = createUserDataFactory.getCreateUserData();
            String resultMessage = createUser(functionConfig, configuration, userData);
            functionResultCommentHelper.addCommentOnIssue(functionConfig, resultMessage);
        } else {
            // The errors are joined with ", ", so two errors "a" and "b" produce the comment
            // "Could not create user. Reason: a, b".
            log.debug("Could not create user: {}", String.join(", ", errors));
            functionResultCommentHelper.addCommentOnIssue(functionConfig,
                    "Could not create user. Reason: " + String.join(", ", errors));
        }
    }

    /**
     * Creates the LDAP entry and builds the message for the issue comment, appending the group
     * result when that step runs.
     */
    private String createUser(CreateUserFunctionConfig functionConfig, Configuration configuration,
                                        CreateUserData userData) {
        // The DN is computed once and reused for the create call, the result message and the group
        // membership step.
        String userDN = getUserDN(functionConfig, userData.getUserNameValue());
        OperationResult result = userService.createUser(configuration, userDN, userData);
        String resultMessage = OperationResultMessages.getUserCreateMessage(result, configuration,
                userData.getUserNameValue(), userDN);
        // Group membership is attempted only after a successful create, since there is no entry to
        // add otherwise.
        if (result.isSuccess() && functionConfig.isAddNewUserToGroup()) {
            String addMembershipResult = addUserToGroup(functionConfig, userDN);
            // The membership result goes on its own line under the creation message.
            resultMessage += "\n" + addMembershipResult;
        }
        return resultMessage;
    }

    private String addUserToGroup(CreateUserFunctionConfig functionConfig, String userDN) {
        // This config is non-null only when adding to a group is enabled, which the caller checks
        // before calling.
        AddUserMembershipFunctionConfig addMembershipConfig = functionConfig.getAddMembershipConfig();
        return addUserMembershipService.addUserMembership(addMembershipConfig, userDN);
    }

    @Override
    protected FunctionConfig createFunctionConfig(Issue issue, Map<String, String> args) {
        return new CreateUserFunctionConfig(issue, args);
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.CREATE_NEW_USER;
    }

    private String getUserDN(CreateUserFunctionConfig config, String username) {
        // The DN is built from the username value, the configured base DN and the naming attribute
        // name.
        return userService.createUserDN(username, config.getUserBaseDn(), config.getUserDnAttr());
    }

}
