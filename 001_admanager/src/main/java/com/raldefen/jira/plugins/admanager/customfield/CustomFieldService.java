/*
 * Builds the list of per-user attribute values that an attribute custom field displays. Each
 * public getLdapAttributes variant finds the stored field configuration, asks UserSourceResolver
 * for the source user and, if there is one, passes both to getCustomFieldAttributes. That method
 * takes the display flags and selected field ids from the configuration. It then walks every
 * enabled connection configuration, gathers its user fields limited to those ids, and turns each
 * field's stored values for the user into DTO entries. A missing configuration is passed on as
 * null and does not stop the lookup.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.user.ApplicationUser;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributeValuesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.AttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.formatter.AttributeValuesFormatter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.service.UserFieldService;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributeDTO;
import com.raldefen.jira.plugins.admanager.customfield.dto.CustomFieldAttributesDTO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;
import com.raldefen.jira.plugins.admanager.customfield.utils.UserSourceResolver;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class CustomFieldService {

    private final CustomFieldConfigurationRepository customFieldConfigurationRepository;
    private final ConfigurationRepository configurationRepository;
    private final UserFieldService userFieldService;
    private final UserAttributeRepository userAttributeRepository;
    private final UserSourceResolver userSourceResolver;
    private final CustomFieldMapper customFieldMapper;

    /**
     * Convenience overload that takes the custom field from the field config, so callers need only
     * the config and the issue.
     */
    public Optional<CustomFieldAttributesDTO> getLdapAttributes(
            final FieldConfig fieldConfig,
            final Issue issue,
            final AttributeValueConverter<String> converter) {
        final CustomField customField = fieldConfig.getCustomField();
        return getLdapAttributes(customField, fieldConfig, issue, converter);
    }

    public Optional<CustomFieldAttributesDTO> getLdapAttributes(
            final CustomField customField,
            final FieldConfig fieldConfig,
            final Issue issue,
            final AttributeValueConverter<String> converter) {
        // A missing stored configuration becomes null rather than ending the call. The resolver
        // still runs, and the result then has labels shown, service desk display off and an empty
        // selection.
        final CustomFieldConfiguration cfConf =
                this.customFieldConfigurationRepository
                    .getConfiguration(customField.getIdAsLong(), fieldConfig.getId())
                    .orElse(null);
        // Empty when the resolver finds no user for the issue; otherwise the converter is applied
        // later, value by value, inside getAttribute.
        return this.userSourceResolver.resolve(cfConf, issue)
                .map(au -> getCustomFieldAttributes(cfConf, au, converter));
    }

    /**
     * For callers that already hold the configuration, so no repository lookup is made.
     */
    public Optional<CustomFieldAttributesDTO> getLdapAttributes(
            final Issue issue, final CustomFieldConfiguration cfConf, final AttributeValueConverter<String> converter) {
        return this.userSourceResolver.resolve(cfConf, issue)
                .map(au -> getCustomFieldAttributes(cfConf, au, converter));
    }

    /**
     * Looks the configuration up by its own id and resolves the user from a user name instead of
     * from an issue.
     */
    public Optional<CustomFieldAttributesDTO> getLdapAttributes(
            final int configId, final String userName, final AttributeValueConverter<String> converter) {
        final CustomFieldConfiguration cfConf = this.customFieldConfigurationRepository
                .getConfiguration(configId).orElse(null);
        // This resolve overload returns a plain user rather than an Optional, so ofNullable turns
        // a null user into an empty result.
        return Optional.ofNullable(this.userSourceResolver.resolve(cfConf, userName))
                .map(au -> getCustomFieldAttributes(cfConf, au, converter));
    }

    public CustomFieldAttributesDTO getCustomFieldAttributes(
            final CustomFieldConfiguration cfConf,
            final ApplicationUser au,
            final AttributeValueConverter<String> converter) {
        //if config is not found show labels
        final boolean showLabels = cfConf == null || !cfConf.isHideLabels();
        // Without configuration, service desk display defaults to false while labels default to
        // shown.
        final boolean showInSd = cfConf != null && cfConf.isShowInSd();
        final List<Integer> selectedCfIds = getSelectedCfIds(cfConf);
        final List<CustomFieldAttributeDTO> attributes = getLdapAttributes(au, selectedCfIds, converter);
        return CustomFieldAttributesDTO.builder()
                .showLabels(showLabels)
                .showInSd(showInSd)
                .attributes(attributes)
                .build();
    }

    /**
     * Result order follows the enabled configurations, then each configuration's field order.
     * distinct drops DTOs equal to an earlier one and keeps the first, so two connections yielding
     * the same entry show it once.
     */
    private List<CustomFieldAttributeDTO> getLdapAttributes(
            final ApplicationUser au,
            final List<Integer> selectedCfIds,
            final AttributeValueConverter<String> converter) {
        // CollectionUtils.isNotEmpty also rejects null lists, so a configuration with no matching
        // fields contributes nothing.
        return this.configurationRepository.getEnabledConfigurations()
                .stream()
                .map(configuration -> this.userFieldService
                        .getFieldsWithSelectedCfIds(configuration.getId(), selectedCfIds, configuration.getFieldOrder()))
                .filter(CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream)
                .map(field -> getAttribute(au, field, converter))
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Reads the stored attribute rows for this field and the user's key and formats them through
     * the converter. Only non-blank values are kept.
     */
    private CustomFieldAttributeDTO getAttribute(
            final ApplicationUser au, final UserField field, final AttributeValueConverter<String> valueConverter) {
        final List<UserAttribute> userAttributes = userAttributeRepository.getAttributes(field.getId(), au.getKey());
        final List<String> values = AttributeValuesFormatter
                .formatValues(field, userAttributes, valueConverter, UserAttributeValuesCollector::toNonBlankValues);
        // Returns null when no value is left, so the caller's nonNull filter drops the field
        // instead of showing an empty entry.
        return !values.isEmpty() ? customFieldMapper.toCustomFieldAttributeDTO(field, values) : null;
    }

    private List<Integer> getSelectedCfIds(final CustomFieldConfiguration cfConfig) {
        // An empty list is what the field service receives as the selection when there is no
        // configuration.
        return cfConfig != null ? cfConfig.getSelectedFields() : Collections.emptyList();
    }

}
