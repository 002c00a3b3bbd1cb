/*
 * Renders as text the attribute values that CustomFieldService returns for a custom field on an
 * issue. The field's relevant config for the issue goes to the service, along with a converter
 * applied to the values. Each returned attribute becomes one string, optionally prefixed with its
 * name, and buildCfValuesString joins those strings with semicolons. Any exception during the
 * lookup is logged and yields no values instead of propagating.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.customfield.CustomFieldService;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributeDTO;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributesDTO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class CsvRepresentationBuilder {

    private static final AdLogger log = AdLoggerFactory.getLogger(CsvRepresentationBuilder.class);

    private static final String ATTRIBUTES_DELIMITER = "; ";
    private static final String NAME_VALUE_DELIMITER = ": ";
    private static final String VALUES_DELIMITER = ", ";

    private final CustomFieldService customFieldService;
    private final StringLdapAttributeValueConverter valueConverter;

    /**
     * For example, attributes "Dept" with [IT, Ops] and "City" with [Oslo], with labels shown,
     * give "Dept: IT, Ops; City: Oslo". With no attributes the result is empty.
     */
    public String buildCfValuesString(CustomField customField, Issue issue) {
        return String.join(ATTRIBUTES_DELIMITER, buildCfValuesList(customField, issue));
    }

    public List<String> buildCfValuesList(CustomField customField, Issue issue) {
        // Exceptions from the config lookup, the service or the converter are all caught here, so
        // callers get an empty list instead of an error. Only the message is logged, not the stack
        // trace.
        try {
            return getValuesFromConfigs(issue, customField);
        } catch (Exception ex) {
            log.error(ex.getMessage());
            return Collections.emptyList();
        }
    }

    private List<String> getValuesFromConfigs(Issue issue, CustomField customField) {
        final FieldConfig fieldConfig = customField.getRelevantConfig(issue);
        return customFieldService.getLdapAttributes(customField, fieldConfig, issue, valueConverter::convertToLocal)
                .map(this::attributesToStrings)
                .orElseGet(Collections::emptyList);
    }

    private List<String> attributesToStrings(CustomFieldAttributesDTO attributes) {
        // The label choice is read once per attributes object and applied to every attribute in
        // it.
        final boolean showLabels = attributes.isShowLabels();
        return attributes.getAttributes().stream()
                .map(attribute -> attributeToString(attribute, showLabels))
                .collect(Collectors.toList());
    }

    /**
     * Without labels only the joined values remain, so an attribute with no values becomes an
     * empty string but still takes a slot in the list.
     */
    private String attributeToString(CustomFieldAttributeDTO attribute, boolean showLabels) {
        String result = "";
        if (showLabels) {
            result += attribute.getName() + NAME_VALUE_DELIMITER;
        }
        result += String.join(VALUES_DELIMITER, attribute.getValues());
        return result;
    }

}
