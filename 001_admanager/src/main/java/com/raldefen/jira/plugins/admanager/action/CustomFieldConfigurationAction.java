/*
 * Backs the configuration screen of a custom field, reading and writing one
 * CustomFieldConfiguration keyed by the custom field id and the field config id. The getters
 * rebuild the form state from the stored record: the encoded field type value, the selected field
 * ids and the checkbox states. They also list the configurations, user fields and user-type custom
 * fields offered as choices. doUpdate decodes the posted form into a new record, saves it with
 * createOrUpdateConfiguration and redirects to the custom field's main configuration screen. Each
 * getter that reads the stored record queries the repository again instead of caching it.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.web.action.admin.customfields.AbstractEditConfigurationItemAction;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.FieldType;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Getter
@Setter
@Component
@SupportedMethods({RequestMethod.GET})
public class CustomFieldConfigurationAction extends AbstractEditConfigurationItemAction {

	private static final long serialVersionUID = 1L;

	public static final String HIDE_LABELS = "AD_Configuration_hide_labels";
    public static final String SHOW_IN_HOVER = "AD_Configuration_show_in_hover";
    public static final String SHOW_IN_SD = "AD_Configuration_show_in_SD";

    private static final String MAIN_CFG_SCREEN = "ConfigureCustomField!default.jspa?customFieldId=";
    private static final String GROUP_VIEW = "group";
    // Value getFieldTypeValue reports when the field has no stored configuration yet.
    private static final String EMPTY_FIELD_TYPE_VALUE = "0";

    private final transient UserManager userManager;
    private final transient CustomFieldManager customFieldManager;
    private final transient PluginAccessor pluginAccessor;
    private final transient ConfigurationRepository configurationRepository;
    private final transient UserFieldRepository userFieldRepository;
    private final transient CustomFieldConfigurationRepository customFieldConfigurationRepository;

    @Setter
    private String groupName;
    @Setter
    private String fieldTypeValue;
    // Posted ids of the user fields to show; getSelectedFields drops entries that are not numeric.
    @Setter
    private String[] fields;
    @Setter
    private String hideLabels;
    @Setter
    private String showInSD;
	@Setter
    private String prettyPrint;

    // Written by hand because the base class needs the ManagedConfigurationItemService passed to
    // super.
    @Inject
    protected CustomFieldConfigurationAction(
            @ComponentImport ManagedConfigurationItemService managedConfigurationItemService,
            @ComponentImport UserManager userManager,
            @ComponentImport CustomFieldManager customFieldManager,
            @ComponentImport PluginAccessor pluginAccessor,
            ConfigurationRepository configurationRepository,
            UserFieldRepository userFieldRepository,
            CustomFieldConfigurationRepository customFieldConfigurationRepository) {
        super(managedConfigurationItemService);
        this.userManager = userManager;
        this.customFieldManager = customFieldManager;
        this.pluginAccessor = pluginAccessor;
        this.configurationRepository = configurationRepository;
        this.userFieldRepository = userFieldRepository;
        this.customFieldConfigurationRepository = customFieldConfigurationRepository;
    }

    public String doGroup() {
        return GROUP_VIEW;
    }

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doUpdate() {
     	Long customFieldId = getCustomFieldId();

		// When no field type is posted, nothing is saved, but the redirect still happens.
		if (fieldTypeValue != null) {
			// first word is the field type id, the source value follows after a separator
			int fieldTypeId = Integer.parseInt(fieldTypeValue.split(" ")[0]);
			FieldType fieldType = FieldType.getById(fieldTypeId);
			// Example: "3 12" yields type id 3 and sourceValue "12"; a bare "3" yields an empty
			// sourceValue, so both id helpers below return null.
			String sourceValue = StringUtils.substring(fieldTypeValue, 2);

			CustomFieldConfiguration configuration = CustomFieldConfiguration.builder()
					.cfId(customFieldId)
					.fieldConfigId(getFieldConfigId())
					.fieldType(fieldType)
					.userCfId(getUserCFId(fieldType, sourceValue))
					.userFieldId(getUserFieldId(fieldType, sourceValue))
					.userKey(null)
					.selectedFields(getSelectedFields())
					.hideLabels(hideLabels != null)
					.showInSd(showInSD != null)
					.prettyPrint(prettyPrint != null)
					.build();

			customFieldConfigurationRepository.createOrUpdateConfiguration(configuration);
		}

    	return getRedirect(MAIN_CFG_SCREEN + customFieldId);
    }

	private List<Integer> getSelectedFields() {
		// A missing fields parameter gives an empty list; isNumeric rejects empty strings and
		// signs, so "" and "-1" are skipped.
		return fields == null ? Collections.emptyList() :
				Arrays.stream(fields)
						.filter(StringUtils::isNumeric)
						.map(Integer::parseInt)
						.collect(Collectors.toList());
	}


	private Long getUserCFId(FieldType fieldType, String sourceValue) {
		// Only the user picker type with a non-empty source value yields a user custom field id;
		// every other type gives null.
		return StringUtils.isNotEmpty(sourceValue) && FieldType.USER_PICKER.equals(fieldType) ? Long.parseLong(sourceValue) : null;
	}

    private Integer getUserFieldId(FieldType fieldType, String sourceValue) {
        // Only the reporter, assignee and current-user types carry a user field id; every other
        // type gives null.
        return StringUtils.isNotEmpty(sourceValue) && (FieldType.FIELD_FOR_REPORTER.equals(fieldType) ||
                FieldType.FIELD_FOR_ASSIGNEE.equals(fieldType) || FieldType.FIELD_FOR_CURRENT_USER.equals(fieldType)) ? Integer.parseInt(sourceValue) : null;
    }

    public List<Configuration> getConfs() {
        return configurationRepository.getConfigurations();
    }

    public List<UserField> getFieldsOfUserType(Configuration conf) {
        return userFieldRepository.getFieldsOfUserType(conf.getId());
    }

    public List<UserField> getAllFields(Configuration conf) {
        return userFieldRepository.getAllSorted(conf.getId(), conf.getFieldOrder());
    }

    public Long getCustomFieldId() {
        return getCustomField().getIdAsLong();
    }

    // Produces the same "<type id> <source>" encoding that doUpdate parses, so the form can
    // preselect the stored choice.
    public String getFieldTypeValue() {
    	return getAdCfConf()
				.map(this::determineFieldTypeValue)
				.orElse(EMPTY_FIELD_TYPE_VALUE);
	}

	private Optional<CustomFieldConfiguration> getAdCfConf() {
    	return customFieldConfigurationRepository.getConfiguration(getCustomFieldId(), getFieldConfigId());
	}

	// Example: a user picker record with userCfId 10100 gives "<type id> 10100"; types not listed
	// in the cases give only the id.
	private String determineFieldTypeValue(CustomFieldConfiguration cfConf) {
		FieldType fieldType = cfConf.getFieldType();

		switch (fieldType) {
			case USER_PICKER:
				return fieldType.getId() + " " + cfConf.getUserCfId();
			case FIELD_FOR_REPORTER:
			case FIELD_FOR_ASSIGNEE:
			case FIELD_FOR_CURRENT_USER:
				return fieldType.getId() + " " + cfConf.getUserFieldId();
			default:
				return String.valueOf(fieldType.getId());
		}
	}

	public List<Integer> getFieldsIdList() {
    	return getAdCfConf()
				.map(CustomFieldConfiguration::getSelectedFields)
				.orElseGet(Collections::emptyList);
	}

	// Defaults to true when the field has no stored record.
	public boolean getIsAllSelected() {
		return getAdCfConf()
				.map(CustomFieldConfiguration::allFieldsSelected)
				.orElse(true);
	}

    public List<CustomField> getUserCfList() {
        List<CustomField> userCustomFields = CustomFieldUtils.getAllUserCFTypeCustomFields();
        // Returns null instead of an empty list when no user-type custom fields exist.
        return !userCustomFields.isEmpty() ? userCustomFields : null;
    }

    public String getHideLabels() {
        return asBooleanString(CustomFieldConfiguration::isHideLabels);
    }

    public boolean getInstalledSD(){
        // True only when the plugin accessor finds a plugin with the service desk key.
        Plugin serviceDesk = pluginAccessor.getPlugin("com.atlassian.servicedesk");
        return  serviceDesk != null;
    }

    public String getShowInSD() {
		return asBooleanString(CustomFieldConfiguration::isShowInSd);
    }

    public String getPrettyPrint() {
    	return asBooleanString(CustomFieldConfiguration::isPrettyPrint);
	}

	// Yields "on" when a stored record exists and the flag is set, otherwise null, matching what a
	// ticked checkbox posts; the same property therefore works for both reading and writing.
	private String asBooleanString(Predicate<CustomFieldConfiguration> fieldFunction) {
		return getAdCfConf()
				.filter(fieldFunction)
				.map(conf -> "on")
				.orElse(null);
	}
}
