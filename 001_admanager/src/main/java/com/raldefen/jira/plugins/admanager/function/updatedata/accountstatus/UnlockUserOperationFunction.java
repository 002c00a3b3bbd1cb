/*
 * Workflow post function that clears the account lock of each user held in a configured issue
 * field by writing "0" to lockoutTime through UserService, then posts the outcome as an issue
 * comment. execute sends an analytics event, reads the comment mode, and stops with an
 * invalid-license comment when the license check fails. Otherwise it resolves the connection
 * configuration from the descriptor args and hands the issue, field id and configuration to
 * unlockUsers. unlockUsers modifies one user at a time and joins the per-user messages into a
 * single comment.
 */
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
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;
import com.opensymphony.module.propertyset.PropertySet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UnlockUserOperationFunction extends AbstractJiraFunctionProvider implements UpdateDataFunctionProvider {

  /**
   * The same name is used for the write and in the result message, so the comment names the
   * attribute that was changed.
   */
  private static final String LOCKOUT_TIME_ATTRIBUTE = "lockoutTime";

  private final UserService userService;
  private final FunctionResultCommentHelper functionResultCommentHelper;
  private final ConfigurationRepository configurationRepository;
  private final AnalyticsService analyticsService;

  @SuppressWarnings("unchecked")
  @Override
  public void execute(Map transientVars, Map args, PropertySet ps) {
    // Sent before the license check, so the event is recorded even when nothing is unlocked.
    analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "unlock_user"));

    MutableIssue issue = getIssue(transientVars);
    MainEntity mainEntity = MainEntity.fromArgs(args);
    String addCommentMode = mainEntity.getAddResultComment();

    // The license is checked before the account status args are read, so no directory call is made
    // without a valid license.
    if (!LicenseUtils.isLicenseValid()) {
      functionResultCommentHelper.addInvalidLicenseCommentOnIssue(issue, addCommentMode);
      return;
    }

    AccountStatusEntity accountStatusEntity = AccountStatusEntity.fromArgs(args, AccountStatusEntity.Type.UNLOCK);
    String userFieldId = accountStatusEntity.getUserFieldId();

    // A missing connection id, a blank user field id or an unknown configuration each leave the
    // Optional empty, and so does a field with no users, since unlockUsers returns null and map
    // turns null into empty; all of these post the fallback message.
    String result = mainEntity.getConnectionId()
      .filter(id -> StringUtils.isNotBlank(userFieldId))
      .flatMap(configurationRepository::getConfiguration)
      .map(configuration -> unlockUsers(issue, userFieldId, configuration))
      .orElse("Could not unlock user. Parameters or configuration invalid.");

    functionResultCommentHelper.addCommentOnIssue(issue, result, addCommentMode);
  }

  private String unlockUsers(MutableIssue issue, String userFieldId, Configuration configuration) {
    List<ApplicationUser> users = UserUtils.getUsersByField(issue, userFieldId);
    // Returns null rather than an empty string, so the caller's Optional becomes empty and the
    // fallback comment is posted.
    return !users.isEmpty() ? unlockUsers(configuration, users) : null;
  }

  private String unlockUsers(Configuration configuration, List<ApplicationUser> users) {
    // Users are processed in list order with one message each; for example, two users give
    // "messageA", the delimiter, then "messageB".
    return users.stream()
      .map(user -> modifyLockoutTime(configuration, user))
      .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
  }


  @Override
  public UpdateDataAction action() {
    return UpdateDataAction.UNLOCK_USER;
  }

  // Resetting lockoutTime to "0" clears the account lock
  private String modifyLockoutTime(Configuration configuration, ApplicationUser user) {
    OperationResult result = userService.modifyProperty(user, configuration, LOCKOUT_TIME_ATTRIBUTE, "0");
    // The configuration name is included so the comment shows which connection the change was
    // attempted on.
    return OperationResultMessages.getPropertyChangeMessage(result, user, LOCKOUT_TIME_ATTRIBUTE, configuration.getName());
  }
}
