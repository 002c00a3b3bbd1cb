/*
 * Jira calculated custom field type whose value is a map tied to a source user. Issue values come
 * from CFValueCache. Values from submitted parameters are built by ValueCreator from a
 * configuration id and a source user name. Rendering adds either a license error or the stored
 * configuration and its cached attribute result to the Velocity parameters. CSV export is
 * delegated to CsvRepresentationBuilder. The stored field configuration is looked up by custom
 * field id and field config id, as it is in the service and the listener.
 */
package com.raldefen.jira.plugins.admanager.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.CalculatedCFType;
import com.atlassian.jira.issue.customfields.impl.FieldValidationException;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.export.FieldExportParts;
import com.atlassian.jira.issue.export.FieldExportPartsBuilder;
import com.atlassian.jira.issue.export.customfield.CustomFieldExportContext;
import com.atlassian.jira.issue.export.customfield.ExportableCustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigItemType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Lists;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;
import com.raldefen.jira.plugins.admanager.customfield.utils.CsvRepresentationBuilder;
import com.raldefen.jira.plugins.admanager.customfield.utils.ValueCreator;
import com.raldefen.jira.plugins.admanager.customfield.utils.ValueFormatter;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class UserAdAttributesCF extends CalculatedCFType<Map<String, Object>, Object> implements ExportableCustomFieldType {

    private static final AdLogger log = AdLoggerFactory.getLogger(UserAdAttributesCF.class);
    @ComponentImport
    private final PluginLicenseManager licenseManager;
    @ComponentImport
    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final ValueFormatter valueFormatter;
    private final ValueCreator valueCreator;
    private final CFValueCache valueCache;
    private final CFAttributesCache attributesCache;
    private final CustomFieldConfigurationRepository customFieldConfigurationRepository;
    private final CsvRepresentationBuilder csvRepresentationBuilder;

    @Inject
    public UserAdAttributesCF(
            final PluginLicenseManager licenseManager,
            final JiraAuthenticationContext jiraAuthenticationContext,
            final ValueFormatter valueFormatter,
            final ValueCreator valueCreator,
            final CFValueCache valueCache,
            final CFAttributesCache attributesCache,
            final CustomFieldConfigurationRepository customFieldConfigurationRepository,
            final CsvRepresentationBuilder csvRepresentationBuilder) {
        this.licenseManager = licenseManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.valueFormatter = valueFormatter;
        this.valueCreator = valueCreator;
        this.valueCache = valueCache;
        this.attributesCache = attributesCache;
        this.customFieldConfigurationRepository = customFieldConfigurationRepository;
        this.csvRepresentationBuilder = csvRepresentationBuilder;
    }

    @Nonnull
    @Override
    public List<FieldConfigItemType> getConfigurationItemTypes() {
        // A single configuration item, labelled "Options", which opens the group configuration
        // action.
        return Lists.newArrayList(new UserAdAttributesCFConfigItem("Options"));
    }

    @Override
    public String getChangelogValue(CustomField field, Map<String, Object> value) {
        // A null value is written to the change history as an empty string rather than null.
        if (value != null) {
            return valueFormatter.format(value);
        } else {
            return "";
        }
    }

    @Override
    public boolean valuesEqual(Map<String, Object> v1, Map<String, Object> v2) {
        // Two maps count as equal when they are the same reference or have equal "sourceUserKey"
        // entries; no other entry is compared. Maps with the same key but different attribute
        // lists are equal, and two maps both lacking the key are also equal, since
        // Objects.equals(null, null) is true.
        if (v1 == v2) {
            return true;
        } else if (v1 == null || v2 == null) {
            return false;
        } else {
            return Objects.equals(v1.get("sourceUserKey"), v2.get("sourceUserKey"));
        }
    }

    @Override
    public Map<String, Object> getValueFromCustomFieldParams(CustomFieldParams parameters) {
        // Takes the first value of each parameter key and casts it to String; ValueCreator builds
        // the map from the two strings.
        String adCfConfigId = (String) parameters.getFirstValueForKey("AD_CF_CONFIG_ID");
        String sourceUserName = (String) parameters.getFirstValueForKey("SOURCE_USER_NAME");
        return valueCreator.create(adCfConfigId, sourceUserName);
    }

    @Override
    public Map<String, Object> getValueFromIssue(CustomField field, Issue issue) {
        // Null when the cache yields no value for this field and issue.
        final Optional<Map<String, Object>> value = valueCache.getValue(field, issue);
        return value.orElse(null);
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(
            final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        // The map returned by the superclass is extended in place, so its own entries stay
        // available to the template.
        final Map<String, Object> resultMap = super.getVelocityParameters(issue, field, fieldLayoutItem);

        // With an invalid license only "licenseError" is added, and none of the field keys below
        // are set.
        if (!LicenseUtils.isLicenseValid(licenseManager)) {
            resultMap.put("licenseError", LicenseUtils.getLicenseError(licenseManager));
            return resultMap;
        }

        resultMap.put("cfId", field.getId());
        resultMap.put("user", this.jiraAuthenticationContext.getLoggedInUser());
        // The configuration keys are added only when a stored configuration exists.
        // "cfAttributesResult" is null when the attributes cache has nothing for the configuration
        // and issue.
        getConfiguration(issue, field).ifPresent(cfConf -> {
            resultMap.put("adCfConfigId", cfConf.getId());
            resultMap.put("userTypeId", cfConf.getFieldType());
            resultMap.put("userCfId", cfConf.getUserCfId());
            resultMap.put("cfAttributesResult", attributesCache.getValue(cfConf, issue).orElse(null));
        });
        return resultMap;
    }

    private Optional<CustomFieldConfiguration> getConfiguration(final Issue issue, final CustomField field) {
        final FieldConfig fieldConfig = field.getRelevantConfig(issue);
        return this.customFieldConfigurationRepository.getConfiguration(field.getIdAsLong(), fieldConfig.getId());
    }

    @Override
    public Object getSingularObjectFromString(String string)
            throws FieldValidationException {
        // Parsing a string never produces a value; the result is always null.
        return null;
    }

    @Override
    public String getStringFromSingularObject(Object singularObject) {
        // Only String objects have a text form here; anything else gives null.
        if (singularObject instanceof String) {
            return (String) singularObject;
        } else {
            return null;
        }
    }

    @Override
    public FieldExportParts getRepresentationFromIssue(Issue issue, CustomFieldExportContext customFieldExportContext) {
        CustomField customField = customFieldExportContext.getCustomField();
        String value = csvRepresentationBuilder.buildCfValuesString(customField, issue);
        String columnHeader = customFieldExportContext.getDefaultColumnHeader();
        return FieldExportPartsBuilder.buildSinglePartRepresentation(customField.getId(), columnHeader, value);
    }
}
