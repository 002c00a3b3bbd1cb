/*
 * Resolves a create-user config's LDAP attribute mappings to custom fields on the current issue,
 * reports what is missing, and assembles the CreateUserData sent to LDAP. The constructor looks up
 * the connection and every custom field object once. checkValidityAndProvideErrors should run
 * first and return an empty list before getCreateUserData is called. The latter reads the issue
 * values and the object-class string with no null checks of its own.
 */
package com.raldefen.jira.plugins.admanager.function.updatedata.createuser;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.function.updatedata.createuser.entity.AttributeEntity;
import com.raldefen.jira.plugins.admanager.ldap.user.data.Attribute;
import com.raldefen.jira.plugins.admanager.ldap.user.data.CreateUserData;
import com.raldefen.jira.plugins.admanager.ldap.user.data.PasswordAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public class CreateUserDataFactory {

    Issue issue;
    CreateUserFunctionConfig config;
    Configuration configuration;

    CustomFieldMapping usernameMapping;
    CustomFieldMapping passwordMapping;
    List<CustomFieldMapping> customFieldMappings;

    public CreateUserDataFactory(CreateUserFunctionConfig config, CustomFieldManager customFieldManager,
                                 ConfigurationRepository configurationRepository) {
        this.config = config;
        Integer configId = config.getConnectionId();
        // A missing connection id, or an id with no stored configuration, leaves this null, and
        // validation then reports it.
        this.configuration = configId == null ? null : configurationRepository.getConfiguration(configId).orElse(null);
        this.usernameMapping = new CustomFieldMapping(customFieldManager, config.getUserNameAttribute());
        this.passwordMapping = new CustomFieldMapping(customFieldManager, config.getPasswordAttribute());
        // One mapping is made per configured attribute, in config order, and each one is checked
        // and converted separately.
        this.customFieldMappings = config.getAttributes().stream()
                .map(attribute -> new CustomFieldMapping(customFieldManager, attribute))
                .collect(Collectors.toList());
        this.issue = config.getIssue();
    }

    /**
     * Problems are collected rather than thrown, so one run reports all of them in order:
     * connection, username, password, each attribute, then object classes.
     */
    public List<String> checkValidityAndProvideErrors() {
        List<String> errors = new ArrayList<>();
        // When the id itself is missing, the message ends in "null".
        addErrorIfNull(errors, configuration, "connection not found for id: " + config.getConnectionId());
        addErrorIfNull(errors, usernameMapping);
        addErrorIfNull(errors, passwordMapping);
        customFieldMappings.forEach(value -> addErrorIfNull(errors, value));
        addErrorIfNull(errors, config.getObjClasses(), "object classes not set");

        return errors;
    }

    /**
     * Builds the LDAP request from issue values; the password goes into PasswordAttribute so it is
     * kept apart from the ordinary attributes.
     */
    public CreateUserData getCreateUserData() {
        return CreateUserData.builder()
                .userName(new Attribute(usernameMapping.getLdapField(), getValue(usernameMapping.customField)))
                .password(new PasswordAttribute(passwordMapping.getLdapField(), getValue(passwordMapping.customField)))
                .attributes(customFieldMappings.stream()
                        .map(mapping -> new Attribute(mapping.getLdapField(),
                                getValue(mapping.customField)))
                        .collect(Collectors.toList()))
                .activate(config.isActivateAccount())
                .classList(Arrays.asList(config.getObjClasses().replaceAll("\\s+","").split(",")))
                .build();
    }

    private String getValue(CustomField cf) {
        // Field values are cast to String, so a mapped field whose value is some other type would
        // throw ClassCastException.
        return (String) issue.getCustomFieldValue(cf);
    }

    private void addErrorIfNull(List<String> errors, Object value, String message) {
        if (value == null) {
            errors.add(message);
        }
    }

    /**
     * Reports a mapping both when its custom field does not exist and when the issue has no value
     * in it. The message names the LDAP field and the configured field id.
     */
    private void addErrorIfNull(List<String> errors, CustomFieldMapping mapping) {
        if (mapping.customField == null || issue.getCustomFieldValue(mapping.customField) == null) {
            errors.add("attribute \"" + mapping.getLdapField() + "\" " +
                    "value not found in custom field: "+ mapping.getCustomFieldId());
        }
    }

    /**
     * Pairs a configured attribute with its resolved custom field; the field is null when the id
     * matches nothing.
     */
    @Getter
    @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
    private static class CustomFieldMapping {

        AttributeEntity attribute;
        CustomField customField;

        CustomFieldMapping(CustomFieldManager customFieldManager, AttributeEntity attribute) {
            this.attribute = attribute;
            this.customField = customFieldManager.getCustomFieldObject(attribute.getCustomFieldId());
        }

        public String getLdapField() {
            return attribute.getLdapField();
        }

        public String getCustomFieldId() {
            return attribute.getCustomFieldId();
        }
    }
}
