package com.raldefen.jira.plugins.admanager.function.updatedata.accountstatus;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.google.common.collect.ImmutableMap;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.UserService;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionResultCommentHelper;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionProvider;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainEntity;
import com.raldefen.jira.plugins.admanager.ldap.user.UserAccountControlFlags;
import com.raldefen.jira.plugins.admanager.ldap.user.UserAttribute;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;
import com.opensymphony.module.propertyset.PropertySet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Sets or clears ACCOUNT_DISABLED in userAccountControl for every user in the chosen issue field,
 * on the stored connection. The outcome is then posted according to the comment mode.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class DisableUserOperationFunction
        extends AbstractJiraFunctionProvider
        implements UpdateDataFunctionProvider {

    private final FunctionResultCommentHelper functionResultCommentHelper;
    private final ConfigurationRepository configurationRepository;
    private final UserService userService;
    private final AnalyticsService analyticsService;

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) {

        // Sent before the license check, so it also counts runs that change nothing.
        analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "disable_user"));

        MutableIssue issue = getIssue(transientVars);

        MainEntity mainEntity = MainEntity.fromArgs(args);
        String addCommentMode = mainEntity.getAddResultComment();

        // With an invalid license no directory call is made; only the license comment is added.
        if (!LicenseUtils.isLicenseValid()) {
            functionResultCommentHelper.addInvalidLicenseCommentOnIssue(issue, addCommentMode);
            return;
        }

        AccountStatusEntity accountStatusEntity = AccountStatusEntity.fromArgs(args, AccountStatusEntity.Type.DISABLE);
        String operationId = accountStatusEntity.getOperationId();
        String userFieldId = accountStatusEntity.getUserFieldId();
        // A missing operation id, user field id or connection id, or an unknown configuration, all
        // end in the same message. An empty user field also ends there, because the null returned
        // below makes map yield an empty Optional.
        String result = mainEntity.getConnectionId()
                .filter(id -> (null != operationId) && (null != userFieldId))
                .flatMap(configurationRepository::getConfiguration)
                .map(connection -> modifyUsersAccountControls(issue, operationId, userFieldId, connection))
                .orElseGet(() -> String.format("Could not %s user. Parameters or configuration invalid.", getOperation(operationId)));

        functionResultCommentHelper.addCommentOnIssue(issue, result, addCommentMode);
    }

    private String modifyUsersAccountControls(MutableIssue issue, String operationId, String userFieldId, Configuration connection) {

        List<ApplicationUser> users = UserUtils.getUsersByField(issue, userFieldId);

        // Null signals "no users" to the fallback in execute.
        return !users.isEmpty() ? modifyUsersAccountControls(operationId, connection, users) : null;
    }

    /**
     * Each user gets their own message, and the messages are joined with RESULT_COMMENT_DELIMITER
     * into one comment.
     */
    private String modifyUsersAccountControls(String operationId, Configuration connection, List<ApplicationUser> users) {
        return users.stream()
                .map(user -> modifyUserAccountControl(operationId, connection, user))
                .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.DISABLE_ENABLE_USER;
    }

    private String getOperation(String operationId) {
        return DisableUserOperationFactory.DISABLE_OPERATION.equals(operationId) ? "disable" : "enable";
    }

    private String modifyUserAccountControl(String operationId, Configuration connection, ApplicationUser au) {

        String attributeKey = UserAttribute.USER_ACCOUNT_CONTROL.getAttribute();

        // If the current value cannot be read, or the operation id is neither "0" nor "1", no
        // change is sent. Either case is reported as "Could not retrieve userAccountControl."
        return getModifiedUserAccountControlForUser(operationId, connection, au)
                .map(userAccountControl -> userService.modifyProperty(au, connection, attributeKey, userAccountControl))
                .map(result -> OperationResultMessages.getPropertyChangeMessage(result, au, attributeKey, connection.getName()))
                .orElseGet(() -> OperationResultMessages.getPropertyChangeFailureMessage(au, attributeKey, connection.getName(), "Could not retrieve userAccountControl."));
    }

    private Optional<String> getModifiedUserAccountControlForUser(String operationId, Configuration configuration, ApplicationUser au) {
        return userService.getUserAccountControl(au, configuration)
                .map(userAccountControl -> getModifiedUserAccountControl(operationId, userAccountControl));

    }

    /**
     * Returns null for unknown ids, which empties the Optional in
     * getModifiedUserAccountControlForUser.
     */
    private String getModifiedUserAccountControl(String operationId, String userAccountControl) {
        if (DisableUserOperationFactory.DISABLE_OPERATION.equals(operationId)) {
            return UserAccountControlFlags.setFlag(userAccountControl, UserAccountControlFlags.ACCOUNT_DISABLED);
        } else if (DisableUserOperationFactory.ENABLE_OPERATION.equals(operationId)) {
            return UserAccountControlFlags.unsetFlag(userAccountControl, UserAccountControlFlags.ACCOUNT_DISABLED);
        } else {
            return null;
        }
    }
}
