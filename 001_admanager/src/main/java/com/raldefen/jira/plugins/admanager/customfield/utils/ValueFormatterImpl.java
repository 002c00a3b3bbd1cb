package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Renders a stored value as text. Example: "Dept: IT, Phone: 123 | Title: Dev", with
 * configurations split by " | " and fields by ", ".
 */
@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class ValueFormatterImpl implements ValueFormatter {

    private static final String CONFIGURATION_DELIMITER = " | ";
    private static final String FIELD_ENTRY_FORMAT = "%s: %s";
    private static final String FIELD_VALUE_DELIMITER = ", ";
    private static final String USER_KEY_DELIMITER = ",";
    private static final String USER_DISPLAY_NAME_DELIMITER = ", ";

    @ComponentImport
    private final UserManager userManager;
    private final ConfigurationRepository configurationRepository;

    @Override
    public String format(@NonNull Map<String, Object> customFieldValue) {
        Object valueByConfigurationId = customFieldValue.get("valueMap");

        return valueByConfigurationId != null ? formatStandardValue((Map) valueByConfigurationId) : "";
    }

    private String formatStandardValue(Map<String, Object> valueByConfigurationId) {
        // Order follows the configurations enabled now, not the stored map. Configurations that
        // are disabled or missing from the value are left out.
        return configurationRepository.getEnabledConfigurations().stream()
                .map(configuration -> toConfigurationValueMap(valueByConfigurationId, configuration))
                .filter(Objects::nonNull)
                .map(this::toFieldEntries)
                .collect(Collectors.joining(CONFIGURATION_DELIMITER));
    }

    private Map<String, Object> toConfigurationValueMap(Map<String, Object> valueByConfigurationId, Configuration configuration) {
        String configurationIdAsString = Integer.toString(configuration.getId());
        return (Map) valueByConfigurationId.get(configurationIdAsString);
    }

    private String toFieldEntries(Map<String, Object> configurationValue) {
        // Attribute values are keyed by each field's name in Jira. Fields whose value is null or
        // empty are skipped.
        Map<String, String> userAttr = (Map) configurationValue.get("userAttr");
        List<UserField> fields = (List) configurationValue.get("fields");

        return fields.stream()
                .filter(field -> hasValue(userAttr, field))
                .map(field -> toFieldEntry(userAttr, field))
                .collect(Collectors.joining(FIELD_VALUE_DELIMITER));
    }

    private boolean hasValue(Map<String, String> userAttr, UserField field) {
        String fieldValue = userAttr.get(field.getNameInJira());
        return StringUtils.isNotEmpty(fieldValue);
    }

    private String toFieldEntry(Map<String, String> userAttr, UserField field) {
        String fieldValue = getFieldValue(userAttr, field);

        String fieldNameInJira = field.getNameInJira();

        return toFieldEntryString(fieldNameInJira, fieldValue);
    }

    private String toFieldEntryString(String fieldNameInJira, String fieldValue) {
        return String.format(FIELD_ENTRY_FORMAT, fieldNameInJira, fieldValue);
    }

    private String getFieldValue(Map<String, String> userAttr, UserField field) {
        String fieldNameInJira = field.getNameInJira();

        String fieldValue = userAttr.get(fieldNameInJira);

        // User fields hold comma-separated user keys, e.g. "k1,k2" becomes "Ann, Bob". Keys are
        // not trimmed, and unknown keys are dropped.
        return field.containsUser() ? getUsersDisplayNamesFromFieldValue(fieldValue) : fieldValue;
    }

    private String getUsersDisplayNamesFromFieldValue(String fieldValue) {
        return getUsersFromFieldValue(fieldValue)
                .map(ApplicationUser::getDisplayName)
                .collect(Collectors.joining(USER_DISPLAY_NAME_DELIMITER));
    }

    private Stream<ApplicationUser> getUsersFromFieldValue(String fieldValue) {
        return Arrays.stream(fieldValue.split(USER_KEY_DELIMITER))
                .map(userManager::getUserByKey)
                .filter(Objects::nonNull);
    }

}
