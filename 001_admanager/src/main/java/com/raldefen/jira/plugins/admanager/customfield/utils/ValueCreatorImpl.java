/*
 * Builds the value shown by an AD custom field for one source user. First it finds the field's
 * stored configuration, either from a numeric id string or from the custom field plus the issue's
 * relevant field config. The user resolver then supplies the source user. For each enabled
 * connection configuration, it gathers the fields the current viewer may see and the source user's
 * stored attributes for those fields. The result is either the first configuration's attribute map
 * (pretty print) or a wrapper holding all configurations keyed by id plus source user details.
 * Null is returned whenever any step yields nothing.
 */
package com.raldefen.jira.plugins.admanager.customfield.utils;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.primitives.Ints;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.collector.UserAttributesCollector;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.entity.UserAttribute;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.repository.UserAttributeRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.service.VisibilityService;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
public class ValueCreatorImpl implements ValueCreator {

    private final UserSourceResolver userSourceResolver;

    private final ConfigurationRepository configurationRepository;

    private final CustomFieldConfigurationRepository customFieldConfigurationRepository;

    private final UserAttributeRepository userAttributeRepository;

    private final UserFieldRepository userFieldRepository;

    private final VisibilityService visibilityService;

    private final StringLdapAttributeValueConverter valueConverter;

    // Lombok's lazy getter builds the collector on the first getMapCollector() call, after
    // injection has set valueConverter, so always read it through the getter rather than the
    // field.
    @Getter(lazy = true)
    private final UserAttributesCollector<String, String> mapCollector = UserAttributesCollector.buildStringMapCollector(valueConverter);

    // Returns null, not an empty map, when the id is null or non-numeric, no configuration
    // matches, no user resolves, or no attributes exist.
    @Override
    public Map<String, Object> create(String cfConfigId, String userName) {
        return getAdCfConf(cfConfigId)
                .flatMap(conf -> create(conf, userName))
                .orElse(null);
    }

    @Override
    public Map<String, Object> create(CustomField customField, Issue issue) {
        return getAdCfConf(customField, issue)
                .flatMap(conf -> collectConfigurations(conf, issue))
                .orElse(null);
    }

    private Optional<Map<String, Object>> create(CustomFieldConfiguration conf, String userName) {
        // The name-based resolve may return null, so it is wrapped here, while the issue-based
        // overload below already returns an Optional.
        return Optional.ofNullable(userSourceResolver.resolve(conf, userName))
                .map(user -> collectConfigurations(conf, user));
    }

    private Optional<Map<String, Object>> collectConfigurations(CustomFieldConfiguration cfConf, Issue issue) {
        return userSourceResolver.resolve(cfConf, issue)
                .map(user -> collectConfigurations(cfConf, user));
    }

    private Optional<CustomFieldConfiguration> getAdCfConf(String cfConfigId) {
        // Ints.tryParse gives null for text such as "12a", which empties the Optional so the
        // repository is never queried.
        return Optional.ofNullable(cfConfigId).map(Ints::tryParse).flatMap(customFieldConfigurationRepository::getConfiguration);
    }

    private Map<String, Object> collectConfigurations(CustomFieldConfiguration cfConf, ApplicationUser user) {
        List<Configuration> configs = configurationRepository.getEnabledConfigurations();

        Map<String, Object> configurationsParams = collectConfigurations(cfConf, configs, user);

        // Empty when no enabled configuration produced any attributes for this user.
        if (!configurationsParams.isEmpty()) {
            if (isPrettyPrintEnabled(cfConf)) {
                // Safe to take the first entry here because the map was just checked to be
                // non-empty.
                return getPrettyPrintValue(configurationsParams);
            } else {
                Map<String, Object> params = new HashMap<>();
                params.put("valueMap", configurationsParams);
                params.put("sourceUserKey", user.getKey());
                params.put("SOURCE_USER_NAME", user.getName());
                // The id is stringified, so id 7 becomes "7"; a null configuration gives an empty
                // string.
                params.put("AD_CF_CONFIG_ID", cfConf != null ? "" + cfConf.getId() : "");

                return params;
            }
        } else {
            return null;
        }
    }

    private boolean isPrettyPrintEnabled(CustomFieldConfiguration cfConf) {
        return cfConf != null && cfConf.isPrettyPrint();
    }


    private Map<String, Object> getPrettyPrintValue(Map<String, Object> configurationsParams) {
        // The first entry is the earliest configuration in the enabled list that had attributes;
        // only its "userAttr" map is returned, and every other configuration is dropped.
        return (Map) ((Map) getFirstValue(configurationsParams)).get("userAttr");
    }

    private Optional<CustomFieldConfiguration> getAdCfConf(CustomField customField, Issue issue) {
        // A null relevant config means no field context applies to this issue, so no lookup is
        // made.
        FieldConfig fieldConfig = customField.getRelevantConfig(issue);
        return fieldConfig != null ? customFieldConfigurationRepository.getConfiguration(customField.getIdAsLong(), fieldConfig.getId()) : Optional.empty();
    }

    private Map<String, Object> collectConfigurations(CustomFieldConfiguration cfConf, List<Configuration> configs, ApplicationUser au) {
        return configs.stream()
                .map(conf -> new ConfigurationParams(conf, au, cfConf))
                .filter(configurationParams -> !configurationParams.getUserAttributes().isEmpty())
                .collect(Collectors.toMap(this::toConfigurationId, this::collectConfigurationParams, (first, second) -> first, LinkedHashMap::new));
    }

    private Map<String, Object> collectConfigurationParams(ConfigurationParams params) {
        Map<String, Object> configParams = new HashMap<>();
        configParams.put("adTitle", params.getConfiguration().getProfileTitle());
        configParams.put("userAttr", getMapCollector().toMap(params.getUserAttributes()));
        configParams.put("fields", params.getFields());
        return configParams;
    }

    private String toConfigurationId(ConfigurationParams params) {
        int configurationId = params.getConfiguration().getId();
        return Integer.toString(configurationId);
    }

    private static Object getFirstValue(Map<String, Object> map) {
        return map.entrySet().iterator().next().getValue();
    }

    // Non-static so it can reach the outer repositories; all queries run eagerly in the
    // constructor.
    private class ConfigurationParams {

        @Getter
        private final Configuration configuration;

        @Getter
        private final List<UserAttribute> userAttributes;

        @Getter
        private final List<UserField> fields;

        ConfigurationParams(Configuration configuration, ApplicationUser au, CustomFieldConfiguration cfConf) {
            this.configuration = configuration;

            // A null field configuration passes an empty selection list to the repository.
            List<Integer> selectedCfIds = cfConf != null ? cfConf.getSelectedFields() : Collections.emptyList();
            // Visibility is checked for the current viewer, while attributes below are read for
            // the source user au, so these may be two different people.
            this.fields = userFieldRepository.getFieldsWithSelectedCfIds(configuration.getId(), selectedCfIds, configuration.getFieldOrder()).stream()
                    .filter(f -> visibilityService.hasCurrentUserAccessToField(f.getId()))
                    .collect(Collectors.toList());

            // Attributes are fetched per visible field using the source user's key, so fields
            // hidden from the viewer never contribute values.
            this.userAttributes = fields.stream()
                    .flatMap(field -> userAttributeRepository.getAttributes(field.getId(), au.getKey()).stream())
                    .collect(Collectors.toList());
        }

    }
}
