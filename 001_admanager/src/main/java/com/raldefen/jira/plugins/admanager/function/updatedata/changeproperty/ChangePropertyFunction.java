/*
 * Runs as a workflow post function that writes a value into a user property, described by a stored
 * UserField, for each user found on the issue. execute checks the license and collects users from
 * the configured issue field. It then either copies the issue's value of a chosen custom field
 * through a PropertyUpdater or writes the stored static text through UserService. The joined
 * per-user results are posted as a comment according to the comment mode. Settings are read from
 * the arguments written by ChangePropertyEntity.toMap, and attribute "-1" selects the static path.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.changeproperty;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.collect.ImmutableMap;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.connection.user.UserService;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.function.exceptions.AdFieldNotFound;
import com.raldefen.jira.plugins.admanager.function.updatedata.FunctionResultCommentHelper;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataAction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunctionProvider;
import com.raldefen.jira.plugins.admanager.function.updatedata.main.MainEntity;
import com.raldefen.jira.plugins.admanager.function.updaters.CustomFieldNotFound;
import com.raldefen.jira.plugins.admanager.function.updaters.NotSupportedPropertyUpdater;
import com.raldefen.jira.plugins.admanager.function.updaters.PropertyUpdater;
import com.raldefen.jira.plugins.admanager.function.updaters.PropertyUpdaterFactory;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.springframework.stereotype.Component;

@Component
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ChangePropertyFunction extends AbstractJiraFunctionProvider implements UpdateDataFunctionProvider {
    private static final AdLogger log = AdLoggerFactory.getLogger(ChangePropertyFunction.class);
    /**
     * Imported from the host application; resolves the stored attribute id to a custom field.
     */
    @ComponentImport
    CustomFieldManager customFieldManager;
    FunctionResultCommentHelper functionResultCommentHelper;
    UserFieldRepository userFieldRepository;
    UserService userService;
    PropertyUpdaterFactory updaterFactory;
    private final AnalyticsService analyticsService;

    @Override
    public void execute(Map transientVars, Map args, PropertySet propset) throws WorkflowException {
        log.debug("ChangePropertyInADFunction: Start.");

        // The event is sent before the license check, so it is recorded even when nothing is
        // updated.
        analyticsService.sendEvent("update_data_post_function_executed", ImmutableMap.of("type", "change_user_property"));

        MutableIssue issue = getIssue(transientVars);
        MainEntity mainEntity = MainEntity.fromArgs(args);
        String addCommentMode = mainEntity.getAddResultComment();
        // With an invalid license only the license comment is added and no user is changed.
        if (!LicenseUtils.isLicenseValid()) {
            functionResultCommentHelper.addInvalidLicenseCommentOnIssue(issue, addCommentMode);
            return;
        }
        // userFrom names the issue field to read users from; the no-users message also quotes it.
        String userFrom = (String) args.get(ChangePropertyEntity.AFFECTED_USER);
        List<ApplicationUser> users = UserUtils.getUsersByField(issue, userFrom);

        // With no users the update is skipped and the comment gives the reason, for example "Could
        // not update property. No userFrom-value for issue: KEY-1".
        if (!users.isEmpty()) {
            String result = updateProperty(args, issue, users);
            functionResultCommentHelper.addCommentOnIssue(issue, result, addCommentMode);
        } else {
            final String reason = String.format("No %s for issue: %s", userFrom, issue.getKey());
            log.info("ChangePropertyInADFunction: " + reason);
            functionResultCommentHelper.addCommentOnIssue(issue, "Could not update property. " + reason, addCommentMode);
        }

        log.debug("ChangePropertyInADFunction: End.");
    }

    @Override
    public UpdateDataAction action() {
        return UpdateDataAction.UPDATE_ATTRIBUTE;
    }

    /**
     * Chooses where the new value comes from by the stored attribute: anything other than "-1",
     * including null, is treated as a custom field id.
     */
    private String updateProperty(Map<String, String> args, MutableIssue issue, List<ApplicationUser> users) {
        return isNewValueFromCustomField(args) ? setValueFromCustomFieldToAttribute(args, issue, users)
                : setStaticValueToAttribute(args, users);
    }

    private boolean isNewValueFromCustomField(Map<String, String> args) {
        String attribute = args.get(ChangePropertyEntity.ATTRIBUTE_FIELD);
        return !ChangePropertyEntity.ATTRIBUTE_SELECT_STATIC_VALUE.equals(attribute);
    }

    /**
     * Lookup and updater failures become one result string for the comment instead of an
     * exception. Other runtime exceptions are not caught here, such as a NumberFormatException
     * from a non-numeric fieldId.
     */
    private String setValueFromCustomFieldToAttribute(Map<String, String> args, MutableIssue issue, List<ApplicationUser> users) {
        try {
            return tryToUpdateProperty(args, issue, users);
        } catch (NotSupportedPropertyUpdater | AdFieldNotFound | CustomFieldNotFound ex) {
            log.error("ChangePropertyInADFunction:", ex);
            return "Could not update property. " + ex.getMessage();
        }
    }

    /**
     * The user field is resolved before the custom field, so a missing user field is reported even
     * when the custom field is also missing.
     */
    private String tryToUpdateProperty(Map<String, String> args, MutableIssue issue, List<ApplicationUser> users) throws NotSupportedPropertyUpdater {
        UserField field = getFieldAd(args);
        CustomField customField = getAttributeCustomField(args);
        return updateProperty(issue, users, field, customField);
    }

    /**
     * Parses fieldId as an int and, after logging, throws AdFieldNotFound when the repository has
     * no field with that id.
     */
    private UserField getFieldAd(Map<String, String> args) {
        int fieldId = Integer.parseInt(args.get(ChangePropertyEntity.FIELD_ID));
        return userFieldRepository.getField(fieldId)
                .orElseThrow(() -> {
                    log.error("ChangePropertyInADFunction: Field with Id: " + fieldId + " doesn't exists");
                    return new AdFieldNotFound(fieldId);
                });
    }

    private CustomField getAttributeCustomField(Map<String, String> args) {
        String selectedAttribute = args.get(ChangePropertyEntity.ATTRIBUTE_FIELD);
        return getCustomField(selectedAttribute);
    }

    /**
     * A null lookup result becomes CustomFieldNotFound, which setValueFromCustomFieldToAttribute
     * turns into comment text.
     */
    private CustomField getCustomField(String selectedAttribute) {
        CustomField cf = customFieldManager.getCustomFieldObject(selectedAttribute);
        if (Objects.isNull(cf)) {
            log.error("ChangePropertyInADFunction: Custom field with id: " + selectedAttribute + " doesn't exists");
            throw new CustomFieldNotFound(selectedAttribute);
        }
        return cf;
    }

    /**
     * One updater is obtained for the custom field and the issue value is read once, then applied
     * to each user in turn. The per-user messages are joined with RESULT_COMMENT_DELIMITER, so two
     * users give "first message", the delimiter, then "second message".
     */
    private String updateProperty(MutableIssue issue, List<ApplicationUser> users, UserField field, CustomField customField) throws NotSupportedPropertyUpdater {
        PropertyUpdater propertyChanger = updaterFactory.getPropertyUpdater(customField);
        Object nextAttributeValue = issue.getCustomFieldValue(customField);
        return users.stream()
                .map(user -> propertyChanger.updateProperty(field, user, nextAttributeValue))
                .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
    }

    /**
     * The static path needs only the user field, so it catches only AdFieldNotFound. The value
     * written is the attributeName text saved from the form.
     */
    private String setStaticValueToAttribute(Map<String, String> args, List<ApplicationUser> users) {
        UserField field;
        try {
            field = getFieldAd(args);
        } catch (AdFieldNotFound ex) {
            log.error("ChangePropertyInADFunction:", ex);
            return "Could not update property. " + ex.getMessage();
        }
        String attributeValue = args.get(ChangePropertyEntity.ATTRIBUTE_NAME);
        return users.stream()
                    .map((user) -> modifyProperty(field, attributeValue, user))
                    .collect(Collectors.joining(Utils.RESULT_COMMENT_DELIMITER));
    }

    /**
     * Converts the service's OperationResult for one user into the message text that is joined
     * into the comment.
     */
    private String modifyProperty(UserField field, String attributeValue, ApplicationUser user) {
        OperationResult result = userService.modifyProperty(user, field, attributeValue);
        return OperationResultMessages.getPropertyChangeMessage(result, user, field);
    }

}
