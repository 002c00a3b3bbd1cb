package com.raldefen.jira.plugins.admanager.function.updaters;

import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.UserService;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.function.updatedata.OperationResultMessages;
import com.raldefen.jira.plugins.admanager.ldap.LdapConnectionService;
import com.raldefen.jira.plugins.admanager.ldap.OperationResult;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Collections;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
class UserPropertyUpdater implements PropertyUpdater {
    private static final AdLogger log = AdLoggerFactory.getLogger(UserPropertyUpdater.class);
    private final LdapConnectionService ldapConnectionService;
    private final UserService userService;

    @Override
    public String updateProperty(UserField attributeField, ApplicationUser attributeOwner, Object newValue) {
        try {
            return tryToUpdateProperty(attributeField, attributeOwner, (ApplicationUser) newValue);
        } catch (RuntimeException e) {
            log.error("Caught exception while try to update property:", e);
            return "Could not update property. Reason: " + e.getMessage();
        }
    }

    @Override
    public boolean isForType(CustomField customField) {
        return customField.getCustomFieldType() instanceof UserCFType;
    }

    private String tryToUpdateProperty(UserField attributeField, ApplicationUser attributeOwner, ApplicationUser newValue) {
        Configuration configuration = attributeField.getConfiguration();
        String newValueUserDn = ldapConnectionService.searchForEntry(configuration,
                configuration.getBaseDn(),
                createFilter(configuration, newValue),
                Collections.emptyList()).getDn();
        String dbNewValue = getDbNewValue(attributeField, newValue, newValueUserDn);
        OperationResult result = userService.modifyProperty(attributeOwner, attributeField, newValueUserDn, dbNewValue);
        return OperationResultMessages.getPropertyChangeMessage(result, attributeOwner, attributeField);
    }

    private String createFilter(Configuration configuration, ApplicationUser newValue) {
        return String.format("(%s=%s)", configuration.getUserLoginField(), escapeFilterValue(newValue.getName()));
    }

    // Escapes characters that have a special meaning in LDAP search filters
    private String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> escaped.append("\\5c");
                case '*' -> escaped.append("\\2a");
                case '(' -> escaped.append("\\28");
                case ')' -> escaped.append("\\29");
                case '\u0000' -> escaped.append("\\00");
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private String getDbNewValue(UserField attributeField, ApplicationUser newValue, String userDn) {
        return attributeField.containsUser() ?
                newValue.getKey() : userDn;
    }
}
