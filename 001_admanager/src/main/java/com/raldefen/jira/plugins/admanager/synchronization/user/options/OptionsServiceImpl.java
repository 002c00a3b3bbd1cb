/*
 * Keeps the options of select custom fields in step with attribute values from
 * directory-synchronized users. updateCustomFieldsOptions can first disable every option of the
 * configuration's select fields, and can drop disabled users. Then, for each field with a select
 * field id, it gathers the converted attribute values of all users and enables the matching option
 * or creates a missing one in each target field configuration. It sorts afterwards when the field
 * asks for it. Because disabling runs before adding, options whose values no user still has stay
 * disabled. disableCustomFieldsOptions disables only the options whose values match one user's
 * attributes.
 */
package com.raldefen.jira.plugins.admanager.synchronization.user.options;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.converter.StringLdapAttributeValueConverter;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttribute;
import com.raldefen.jira.plugins.admanager.ldap.api.response.LdapAttributes;
import com.raldefen.jira.plugins.admanager.synchronization.user.SynchronizedUser;
import com.raldefen.jira.plugins.admanager.utils.OptionalConsumer;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.CustomLog;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@CustomLog
public class OptionsServiceImpl implements OptionsService {
    @ComponentImport
    private final FieldConfigManager fieldConfigManager;
    @ComponentImport
    private final CustomFieldManager customFieldManager;
    @ComponentImport
    private final OptionsManager optionsManager;

    /**
     * Used only to list the configuration's fields that have a select field when disabling all
     * options.
     */
    private final UserFieldRepository userFieldRepository;

    /**
     * Turns a raw attribute value into the string stored as an option value for a given field.
     */
    private final StringLdapAttributeValueConverter valueConverter;

    @Override
    public void updateCustomFieldsOptions(final Configuration configuration, List<SynchronizedUser> synchronisedLdapUsers) {
        // Disabling comes first so the adding step below re-enables only values that are still
        // present; the rest stay disabled.
        if (configuration.isDisableOptions()) {
            disableOptions(configuration);
        }
        // Reassigns the parameter to a filtered copy, so values of disabled users neither create
        // nor re-enable options; the caller's list is left as it was.
        if (configuration.isClearDataDisabledUsers()) {
            synchronisedLdapUsers = withoutDisabledUsers(synchronisedLdapUsers);
        }

        final List<LdapAttributes> synchronizedAttributes = getSynchronizedAttributes(synchronisedLdapUsers);

        // Fields with a blank select field id are skipped; each remaining field is handled on its
        // own.
        configuration.getFields().stream()
            .filter(field -> StringUtils.isNotBlank(field.getSelectCfId()))
            .forEach(field -> addOptions(synchronizedAttributes, field));
    }

    @Override
    public void disableCustomFieldsOptions(final Configuration configuration, final SynchronizedUser synchronisedLdapUser) {
        // Uses each field's first-scheme configuration only, whatever context ids the field has
        // selected.
        configuration.getFields().stream()
            .filter(field -> StringUtils.isNotBlank(field.getSelectCfId()))
            .forEach(field -> disableOptionsForUser(synchronisedLdapUser.getAttributes(), field));
    }

    private List<LdapAttributes> getSynchronizedAttributes(List<SynchronizedUser> synchronisedLdapUsers) {
        return synchronisedLdapUsers.stream()
            .map(SynchronizedUser::getAttributes)
            .collect(Collectors.toList());
    }

    private void addOptions(List<LdapAttributes> synchronizedAttributes, UserField field) {
        final CustomField selectCF = customFieldManager.getCustomFieldObject(field.getSelectCfId());
        // A select field id that no longer resolves is logged and skipped, and the other fields
        // still run.
        if (selectCF != null) {
            addOptions(field, selectCF, synchronizedAttributes);
        } else {
            log.error("Attribute Sync: CustomField: {} not found.", field.getSelectCfId());
        }
    }

    private void addOptions(UserField field, CustomField selectCF, List<LdapAttributes> synchronizedAttributes) {
        // Values are computed once per field and reused for every target configuration.
        Set<String> optionsValues = getValuesForField(field, synchronizedAttributes);
        final List<FieldConfig> fieldConfigs = getFieldConfigs(field, selectCF);
        fieldConfigs.forEach(fieldConfig -> {
            addOptions(fieldConfig, optionsValues);
            if (field.isSortCF()) {
                sortCustomField(fieldConfig);
            }
        });
    }

    private Set<String> getValuesForField(UserField field, List<LdapAttributes> synchronizedAttributes) {
        // Example: users with values Sales, Sales and IT give the set {Sales, IT} after
        // conversion, so each option is handled once; users lacking an attribute with that name
        // and type return null and are skipped.
        return synchronizedAttributes
            .stream()
            .map(attributes -> attributes.getAttributeWithType(field.getNameInAd(), field.getFieldType()))
            .filter(Objects::nonNull)
            .map(LdapAttribute::getValues)
            .flatMap(Collection::stream)
            .map(value -> valueConverter.convertToStringWithKey(field, value))
            .collect(Collectors.toSet());
    }

    private List<FieldConfig> getFieldConfigs(final UserField field, final CustomField selectCF) {
        // With no selected context ids the field's first configuration scheme is used; otherwise
        // each listed id is resolved through FieldConfigManager.
        return field.getSelectedCfContextIds().isEmpty()
            ? getConfigFromSelectCF(selectCF)
            : getConfigsFromSelectedIds(field);
    }

    private List<FieldConfig> getConfigFromSelectCF(final CustomField selectCF) {
        final FieldConfig oneAndOnlyConfig = getOneAndOnlyConfig(selectCF);
        return Collections.singletonList(oneAndOnlyConfig);
    }

    private List<FieldConfig> getConfigsFromSelectedIds(final UserField field) {
        return field.getSelectedCfContextIds().stream()
            .map(fieldConfigManager::getFieldConfig)
            .collect(Collectors.toList());
    }

    private FieldConfig getOneAndOnlyConfig(final CustomField selectCF) {
        // Takes the first configuration scheme; next() throws NoSuchElementException when the
        // field has none.
        return selectCF.getConfigurationSchemes().listIterator()
            .next()
            .getOneAndOnlyConfig();
    }

    private void addOptions(final FieldConfig fieldConfig, final Set<String> optionsValues) {
        // The option list is read once per configuration and not refreshed as options are created,
        // so the lookups and the next number below see only options that existed before this pass.
        List<Option> optionList = optionsManager.getOptions(fieldConfig);
        optionsValues
            .forEach(value -> addOption(fieldConfig, value, optionList));
    }

    private void addOption(final FieldConfig fieldConfig, final String optionValue, final List<Option> optionList) {
        // An existing option with the same value is enabled, undoing an earlier disable; otherwise
        // a new top-level option is created.
        OptionalConsumer.of(findWithValue(optionValue, optionList))
            .ifPresent(optionsManager::enableOption)
            .ifNotPresent(() -> createOption(fieldConfig, optionValue, optionList));
    }

    private void createOption(final FieldConfig fieldConfig, final String optionValue, final List<Option> optionList) {
        long lastOptionId = getLastOptionId(optionList);
        // The new option has no parent and gets one more than the highest existing option id as
        // its sequence; options created in the same pass all get the same number, which the later
        // sort renumbers when sortCF is set.
        optionsManager.createOption(fieldConfig, null, lastOptionId + 1, optionValue);
    }

    private Optional<Option> findWithValue(final String optionValue, final List<Option> optionList) {
        return optionList.stream()
            .filter(option -> checkIfOptionValueExists(option, optionValue))
            .findAny();
    }

    private void sortCustomField(final FieldConfig fieldConfig) {
        // The sorted options with their new sequences are written back in one update.
        optionsManager.updateOptions(doOptionSort(fieldConfig));
    }

    private long getLastOptionId(final List<Option> options) {
        // Sorting ascending and keeping the last element yields the largest id; example: ids 10, 3
        // and 7 give 10, so the next number is 11, and an empty list gives 0.
        return options.stream()
            .map(Option::getOptionId)
            .filter(Objects::nonNull)
            .sorted()
            .reduce((first, second) -> second)
            .orElse(0L);
    }

    private boolean checkIfOptionValueExists(final Option option, final String optionValue) {
        // Case-sensitive, so Sales and sales count as separate options.
        return option.getValue().equals(optionValue);
    }

    private List<Option> doOptionSort(final FieldConfig fieldConfig) {
        final List<Option> options = getOptions(fieldConfig);
        // Lists of zero or one option are returned unchanged; larger ones are ordered by
        // lower-cased value and numbered from 0, e.g. beta, Alpha, gamma become Alpha 0, beta 1,
        // gamma 2.
        if (options.size() > 1) {
            options.sort(Comparator.comparing(option -> option.getValue().toLowerCase()));
            long seq = 0;
            for (final Option pt : options) {
                pt.setSequence(seq);
                seq++;
            }
        }

        return options;
    }

    private void disableOptions(Configuration conf) {
        // Fields come from the repository rather than from the configuration object; a null select
        // id or an unresolved custom field is skipped.
        userFieldRepository
            .getAllWithSelectCF(conf.getId()).stream()
            .filter(selectField -> selectField.getSelectCfId() != null)
            .map(selectField -> customFieldManager.getCustomFieldObject(selectField.getSelectCfId()))
            .filter(Objects::nonNull)
            .forEach(this::disableOptions);
    }

    private void disableOptions(final CustomField customField) {
        // Every option in the field's first-scheme configuration is disabled, not only those tied
        // to this configuration's values.
        getOptions(customField).forEach(optionsManager::disableOption);
    }

    private void disableOptionsForUser(final LdapAttributes attributes, final UserField field) {
        final CustomField customField = customFieldManager.getCustomFieldObject(field.getSelectCfId());
        if (customField != null) {
            // Wraps the single user's attributes in a list to reuse the same value conversion as
            // the update path, so matching compares identical strings.
            disableOptionsForUser(getValuesForField(field, List.of(attributes)), customField);
        }
    }

    private void disableOptionsForUser(final Set<String> ldapOptions, final CustomField customField) {
        // Only options whose value equals one of the user's converted values are disabled; the
        // others are left as they are.
        getOptions(customField).stream()
            .filter(option -> ldapOptions.contains(option.getValue()))
            .forEach(optionsManager::disableOption);
    }

    private List<Option> getOptions(final CustomField customField) {
        final FieldConfig fieldConfig = getOneAndOnlyConfig(customField);
        return getOptions(fieldConfig);
    }

    private List<Option> getOptions(final FieldConfig fieldConfig) {
        final List<Option> optionList = optionsManager.getOptions(fieldConfig);
        // A null option list from the manager is treated as empty.
        return optionList != null ? optionList : Collections.emptyList();
    }

    private static List<SynchronizedUser> withoutDisabledUsers(final List<SynchronizedUser> synchronisedLdapUsers) {
        // Returns a new list that leaves out users flagged as disabled.
        return synchronisedLdapUsers.stream()
            .filter(user -> ! user.isUserDisabled())
            .collect(Collectors.toList());
    }

}
