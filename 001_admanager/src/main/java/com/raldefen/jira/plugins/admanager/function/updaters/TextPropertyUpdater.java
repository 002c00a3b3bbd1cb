/*
 * Writes a text custom field's string value to a user property through UserService, and accepts
 * any field whose type is a GenericTextCFType, returning the result message for the change.
 */
package com.raldefen.jira.plugins.admanager.function.updaters;

import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.user.UserService;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;

import jakarta.inject.Inject;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class TextPropertyUpdater implements PropertyUpdater {

    private final UserService userService;

    @Override
    public String updateProperty(UserField attributeField, ApplicationUser attributeOwner, Object newValue) {
        // newValue must be a String or null; any other type throws a ClassCastException here.
        String text = (String) newValue;
        // An empty string is not null and is passed on unchanged; only null skips the update and
        // returns the fixed message below.
        if (Objects.nonNull(text)) {
            OperationResult result = userService.modifyProperty(attributeOwner, attributeField, text);
            return OperationResultMessages.getPropertyChangeMessage(result, attributeOwner, attributeField);
        }
        return "Could not update property " + attributeField.getNameInJira() + ". New value can not be null.";
    }

    @Override
    public boolean isForType(CustomField customField) {
        return customField.getCustomFieldType() instanceof GenericTextCFType;
    }
}
