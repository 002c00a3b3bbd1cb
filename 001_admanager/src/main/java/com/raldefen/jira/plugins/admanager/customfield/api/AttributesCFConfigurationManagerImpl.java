/*
 * Builds a CFConfiguration for a Jira field configuration by loading its stored custom field
 * settings and resolving them against the connection and user field repositories. The stored
 * settings must exist. The user source is derived from the stored field type, and one field list
 * is built per connection, in that connection's own sort order. The display flags are copied
 * straight from the stored settings, and the class keeps no state beyond its three injected
 * repositories.
 */
package com.raldefen.jira.plugins.admanager.customfield.api;

import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.FieldType;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@ExportAsService
@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class AttributesCFConfigurationManagerImpl implements AttributesCFConfigurationManager {

    private final ConfigurationRepository configurationRepository;
    private final UserFieldRepository userFieldRepository;
    private final CustomFieldConfigurationRepository customFieldConfigurationRepository;

    @Override
    public CFConfiguration getConfiguration(FieldConfig fieldConfig) {
        // Throws before anything is built if no stored settings match, so callers never receive a
        // partly filled result.
        CustomFieldConfiguration cfConfiguration = getCfConfiguration(fieldConfig);
        return CFConfiguration.builder()
                .userSource(getUserSource(cfConfiguration))
                .fieldsByConnection(getSelectedFieldsForEachConnection(cfConfiguration))
                .hideLabels(cfConfiguration.isHideLabels())
                .prettyPrint(cfConfiguration.isPrettyPrint())
                .showOnPortal(cfConfiguration.isShowInSd())
                .build();
    }

    // Maps the stored field type id onto a SourceType; an id with no matching constant gives a
    // null user source rather than an error.
    private UserSource getUserSource(CustomFieldConfiguration cfConfiguration) {
        FieldType fieldType = cfConfiguration.getFieldType();
        return SourceType.findById(fieldType.getId())
                .map(type -> UserSource.builder()
                        .sourceType(type)
                        .value(getValueForSourceType(type, cfConfiguration))
                        .build())
                .orElse(null);
    }

    // Only USER_PICKER and the three FIELD_FOR_ types carry a value: id 3 gives the stored user
    // custom field id, id 5 gives the Field found by the stored user field id, and ids 0 to 2 fall
    // to the default and give null.
    private Object getValueForSourceType(SourceType type, CustomFieldConfiguration cfConfiguration) {
        switch (type) {
            case USER_PICKER:
                return cfConfiguration.getUserCfId();
            case FIELD_FOR_REPORTER:
            case FIELD_FOR_ASSIGNEE:
            case FIELD_FOR_CURRENT_USER:
                return getFieldForSelectedSource(cfConfiguration);
            default:
                return null;
        }
    }

    // Returns null when the repository has no user field for the stored id.
    private Field getFieldForSelectedSource(CustomFieldConfiguration cfConfiguration) {
        Integer fieldId = cfConfiguration.getUserFieldId();
        return userFieldRepository.getField(fieldId)
                .map(Mappers::toField)
                .orElse(null);
    }

    // Every stored connection gets an entry keyed by its id, even one with no matching fields (an
    // empty list); Collectors.toMap throws if two connections share an id.
    private Map<Integer, List<Field>> getSelectedFieldsForEachConnection(CustomFieldConfiguration cfConfiguration) {
        List<Integer> selectedFieldsIds = cfConfiguration.getSelectedFields();
        return configurationRepository.getConfigurations().stream()
                .collect(Collectors.toMap(Configuration::getId, configuration ->
                        cfConfiguration.allFieldsSelected() ?
                                getAllFieldsForConnection(configuration) :
                                getSelectedFieldsForConnection(selectedFieldsIds, configuration)));
    }

    // Output order follows the connection's field order, not the order of the selected ids;
    // selected ids that belong to other connections match nothing here.
    private List<Field> getSelectedFieldsForConnection(List<Integer> selectedFieldsIds, Configuration configuration) {
        Stream<UserField> selectedFieldsStream = userFieldRepository.getAllSorted(configuration.getId(), configuration.getFieldOrder())
                .stream().filter(field -> selectedFieldsIds.contains(field.getId()));
        return mapToField(selectedFieldsStream);
    }

    private List<Field> getAllFieldsForConnection(Configuration configuration) {
        Stream<UserField> allFieldsStream = userFieldRepository.getAllSorted(configuration.getId(), configuration.getFieldOrder()).stream();
        return mapToField(allFieldsStream);
    }

    private List<Field> mapToField(Stream<UserField> fieldAdStream) {
        return fieldAdStream.map(Mappers::toField)
                .collect(Collectors.toList());
    }

    // Settings are keyed by the pair of custom field id and field config id; a missing pair ends
    // in a RuntimeException.
    private CustomFieldConfiguration getCfConfiguration(FieldConfig fieldConfig) {
        Long customFieldId = fieldConfig.getCustomField().getIdAsLong();
        return customFieldConfigurationRepository.getConfiguration(customFieldId, fieldConfig.getId())
                .orElseThrow(() -> new RuntimeException("Unable to find CF configuration for provided FieldConfig"));
    }
}
