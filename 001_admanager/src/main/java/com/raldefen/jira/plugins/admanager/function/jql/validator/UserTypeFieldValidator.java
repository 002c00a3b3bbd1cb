/*
 * Validates the first argument of a JQL function operand as a user type. The argument passes when
 * UserType recognises it, or when CustomFieldUtils finds a custom field by that id or name and the
 * field is a user field type. A failure adds one localized error that quotes the argument, and
 * each call returns its own MessageSet.
 */
package com.raldefen.jira.plugins.admanager.function.jql.validator;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.sal.api.message.I18nResolver;
import com.raldefen.jira.plugins.admanager.function.jql.enums.UserType;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class UserTypeFieldValidator {

    private static final String VALIDATION_MESSAGE_PROPERTY_NAME = "validation.searchfromad.usertype.invalid";

    @ComponentImport
    private final I18nResolver i18n;


    public MessageSet validate(@Nonnull FunctionOperand operand) {
        final MessageSet messageSet = new MessageSetImpl();
        // With no arguments there is nothing to check, so an empty MessageSet comes back;
        // arguments after the first are never examined.
        if (operand.getArgs().isEmpty()) {
            return messageSet;
        }
        final String user = operand.getArgs().get(0);
        if (!isValidUserType(user)) {
            final String message = i18n.getText(VALIDATION_MESSAGE_PROPERTY_NAME, user);
            messageSet.addErrorMessage(message);
        }
        return messageSet;
    }

    private boolean isValidUserType(String user) {
        return UserType.isUserType(user) || isValidCustomField(user);
    }

    private boolean isValidCustomField(String idOrName) {
        final Optional<CustomField> cf = CustomFieldUtils.getUserTypeCustomFieldByIdOrName(idOrName);
        // A field that is not found and a field of another type both yield false.
        return cf.map(CustomFieldUtils::isUserFieldType).orElse(false);
    }
}
