/*
 * Implements a Jira workflow post function that copies stored directory attribute values of users
 * into a field of the transitioning issue. Each configuration row read from the workflow args
 * names a source user (a multi-user custom field, a single-user field, or nothing, which means
 * assignee or reporter), a user field whose attributes are read, a target field, and an overwrite
 * flag. For each row the attributes of the resolved user or users are formatted into strings and
 * passed to FieldValueService, which writes them into the target field. After all rows, the issue
 * is saved once, without an event and without mail.
 */
package com.raldefen.jira.plugins.admanager.function;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.workflow.function.issue.AbstractJiraFunctionProvider;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.analytics.AnalyticsService;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.function.copyproperty.FieldValueService;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;
import com.raldefen.jira.plugins.admanager.utils.UserUtils;
import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.WorkflowException;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(
        onConstructor = @__(@Inject))
public class CopyPropertyFromADToCFFunction extends AbstractJiraFunctionProvider {

    /**
     * Static logger shared by all instances; it only records progress at debug level.
     */
    private final static AdLogger log = AdLoggerFactory.getLogger(CopyPropertyFromADToCFFunction.class);

    @ComponentImport
    private final IssueManager issueManager;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final UserFieldRepository userFieldRepository;
    private final CustomFieldManager customFieldManager;
    private final UserAttributeRepository userAttributeRepository;
    private final FieldValueService fieldValueService;
    private final StringLdapAttributeValueConverter valueConverter;
    private final AnalyticsService analyticsService;

    @Override
    public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
        log.debug("[Post Function] Copy Property: Start.");
        // The analytics event is sent before the license check, so it counts every run, including
        // unlicensed ones that then do nothing.
        analyticsService.sendEvent("copy_property_post_function_executed");

        // Without a valid license the method returns before reading the issue, so the issue stays
        // unchanged.
        if (!LicenseUtils.isLicenseValid()) {
            log.debug("[Post Function] Copy Property: invalid license.");
            return;
        }

        final MutableIssue issue = getIssue(transientVars);

        // Each element is one copy configuration built from the post function's workflow
        // arguments.
        List<CopyPropertyData> copyPropertyDataRows = CopyPropertyData.toCopyPropertyData(args);
        // updateIssue runs once, after every row has been applied, so all rows go through a single
        // update call. With no rows the issue is not updated at all.
        if (!copyPropertyDataRows.isEmpty()) {
            copyPropertyDataRows.forEach(dataRow -> copyProperty(issue, dataRow));
            updateIssue(issue);
        } else {
            log.debug("[Post Function] Copy Property: No configs found.");
        }

        log.debug("[Post Function] Copy Property: End.");
    }

    /**
     * The update is made as the logged-in user. EventDispatchOption.DO_NOT_DISPATCH and the false
     * flag stop event listeners and notification mail from firing.
     */
    private void updateIssue(MutableIssue issue) {
        // Update without dispatching an event and without sending mail
        issueManager.updateIssue(jiraAuthenticationContext.getLoggedInUser(),
                issue,
                EventDispatchOption.DO_NOT_DISPATCH,
                false);
        log.debug("[Post Function] Copy Property: Issue updated.");
    }

    private void copyProperty(MutableIssue issue, CopyPropertyData dataRow) {
        log.debug("[Post Function] Copy Property: Copying data for config {}.", dataRow);
        // If no custom field matches the source id, or the field found is not a multi-user type,
        // the single-user path below resolves the user instead.
        CustomField sourceUserCustomField = customFieldManager.getCustomFieldObject(dataRow.getUserSource());
        log.debug("[Post Function] Copy Property: Source customfield found: {}.", sourceUserCustomField);
        if (sourceUserCustomField != null && CustomFieldUtils.isMultiUserType(sourceUserCustomField)) {
            copyAttributesValuesFromMultipleUsers(issue, dataRow, sourceUserCustomField);
        } else {
            copyAttributesValuesFromSingleUser(issue, dataRow);
        }
    }

    private void copyAttributesValuesFromMultipleUsers(MutableIssue issue,
            CopyPropertyData dataRow,
            CustomField sourceUserCustomField) {
        // The attributes of every user in the field are merged into one list before anything is
        // written, so the target receives a single combined value set.
        List<ApplicationUser> users = UserUtils.getUsersFromCustomField(issue, sourceUserCustomField);
        log.debug("[Post Function] Copy Property: Copy from multiple users: {}.", users);

        List<String> mergedAttributeValues = getMergedAttributeValues(dataRow.getFieldId(), users);
        copyPropertyToField(dataRow, issue, mergedAttributeValues);
    }

    /**
     * If no user can be resolved, the row is only logged and the target field is left untouched.
     */
    private void copyAttributesValuesFromSingleUser(MutableIssue issue, CopyPropertyData dataRow) {
        OptionalConsumer.of(getUserFrom(issue, dataRow.getUserSource()))
                .ifPresent(user -> {
                    log.debug("[Post Function] Copy Property: Copy from user: {}.", user);
                    List<String> valuesToCopy = getUserFieldValuesToCopy(dataRow.getFieldId(), user);
                    copyPropertyToField(dataRow, issue, valuesToCopy);
                }).ifNotPresent(
                        () -> log.debug(
                                "[Post Function] Copy Property: User  not found for source: {}.",
                                dataRow.getUserSource()));
    }

    private void copyPropertyToField(CopyPropertyData dataRow, MutableIssue issue, List<String> valuesToCopy) {
        log.debug("[Post Function] Copy Property: Copying values {} to field {} in issue {}. Override: {}",
                valuesToCopy,
                dataRow.getTargetFieldId(),
                issue.getKey(),
                dataRow.isOverwriteExistingValue());
        // An empty or null value list skips the write, so the target keeps its current value even
        // when overwrite is set.
        if (CollectionUtils.isNotEmpty(valuesToCopy)) {
            boolean overwriteExistingValue = dataRow.isOverwriteExistingValue();
            fieldValueService.setValue(dataRow.getTargetFieldId(), issue, valuesToCopy, overwriteExistingValue);
        }
    }

    /**
     * This returns an empty list when the user field id is unknown or the formatted values are
     * empty. copyPropertyToField then skips the write.
     */
    private List<String> getUserFieldValuesToCopy(int fieldId, ApplicationUser sourceUser) {
        return getUserField(fieldId)
                .map(field -> getUserFieldValues(sourceUser, field))
                .filter(CollectionUtils::isNotEmpty).orElseGet(Collections::emptyList);
    }

    /**
     * There is no isNotEmpty filter here, but an empty merge result still ends the same way,
     * because copyPropertyToField ignores empty lists.
     */
    private List<String> getMergedAttributeValues(int fieldId, List<ApplicationUser> users) {
        return getUserField(fieldId).map(field -> mergeUsersAttributesValues(users, field))
                .orElseGet(Collections::emptyList);
    }

    private Optional<UserField> getUserField(int fieldId) {
        return userFieldRepository.getField(fieldId);
    }

    /**
     * Values are concatenated in user order and duplicates are kept. For example, user A gives
     * ["x"] and user B gives ["y","z"], so the result is ["x","y","z"].
     */
    private List<String> mergeUsersAttributesValues(List<ApplicationUser> users, UserField field) {
        return users.stream()
                .flatMap(user -> getUserFieldValues(user, field).stream())
                .collect(Collectors.toList());
    }

    private Optional<ApplicationUser> getUserFrom(MutableIssue issue,
            String userFrom) {
        // A blank source (null, empty or whitespace) falls back to the assignee-or-reporter
        // helper. Otherwise the source string is used to look the user up through the issue field.
        ApplicationUser au = StringUtils.isBlank(userFrom)
                ? UserUtils.getAssigneeOrReporter(issue)
                : UserUtils.getUserByField(issue, userFrom);

        return Optional.ofNullable(au);
    }

    /**
     * The converter turns each stored attribute into a string, and the formatter shapes the list
     * according to the user field's settings.
     */
    private List<String> getUserFieldValues(ApplicationUser user, UserField field) {
        return AttributeValuesFormatter.formatValues(field,
                getUserFieldAttributes(user, field),
                valueConverter::convertToStringWithKey);
    }

    /**
     * A user field whose configuration is disabled yields an empty list without querying the
     * repository. Otherwise attributes are fetched by field id and user key.
     */
    private List<UserAttribute> getUserFieldAttributes(ApplicationUser user, UserField userField) {
        return Optional.of(userField)
                .filter(field -> field.getConfiguration().isEnabled())
                .map(field -> userAttributeRepository.getAttributes(field.getId(), user.getKey()))
                .orElseGet(Collections::emptyList);

    }

}
