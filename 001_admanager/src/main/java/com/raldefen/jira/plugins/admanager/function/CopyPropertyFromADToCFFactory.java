/*
 * Workflow function factory for rules that pair a source user, a user field of a connection
 * configuration and a target issue field. getDescriptorParams stores the form's four values under
 * the keys that CopyPropertyData reads back as parallel comma-separated columns. The input params
 * list the choices offered, while the view params decode the stored rules into display names. Edit
 * combines both, so the form shows the existing rules alongside the choices.
 */
package com.raldefen.jira.plugins.admanager.function;

import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginFunctionFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.function.dto.CopyPropertyDataDto;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.raldefen.jira.plugins.admanager.utils.Utils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

import static lombok.AccessLevel.PRIVATE;

@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor(onConstructor = @__(@Inject))
public class CopyPropertyFromADToCFFactory extends AbstractWorkflowPluginFactory
	implements WorkflowPluginFunctionFactory {

	@ComponentImport
	ApplicationProperties applicationProperties;

	@ComponentImport
	CustomFieldManager customFieldManager;

	ConfigurationRepository configurationRepository;

	UserFieldRepository userFieldRepository;

	@Override
	public Map<String, ?> getDescriptorParams(Map<String, Object> formParams) {
		// Each value is stored as one string that toCopyPropertyData later splits on commas, so
		// all four must list the same number of rows in the same order.
		Map<String, String> params = new HashMap<>();

		String fieldId = extractSingleParam(formParams, "fieldIdVal");
		params.put(Utils.COPY_PROPERTY_FIELD_ID, fieldId);

		String userFrom = extractSingleParam(formParams, "userFromVal");
		params.put(Utils.COPY_PROPERTY_FROM_USERS, userFrom);

		String copyToCf = extractSingleParam(formParams, "copyToCfVal");
		params.put(Utils.COPY_PROPERTY_TO_CF, copyToCf);

		String overwriteExistingValue = extractSingleParam(formParams, "overwriteExistingVal");
		params.put(Utils.OVERWRITE_EXISTING_VALUE, overwriteExistingValue);

		return params;
	}

	@Override
	protected void getVelocityParamsForEdit(final Map<String, Object> velocityParams,
											final AbstractDescriptor descriptor) {
		// Input params are added first and view params second. The view call throws if the
		// descriptor is not a FunctionDescriptor.
		getVelocityParamsForInput(velocityParams);
		getVelocityParamsForView(velocityParams, descriptor);
	}

	@Override
	protected void getVelocityParamsForInput(final Map<String, Object> velocityParams) {
		List<Configuration> confs = configurationRepository.getConfigurations();

		// add Configurations and User field attributes
		if (!confs.isEmpty()) {
			Map<Integer, List<UserField>> userAttrMap = new HashMap<>();
			List<Configuration> attrConf = new ArrayList<>();

			// Only configurations with at least one user field are offered, and userAttrMap maps
			// each such configuration id to its fields.
			for (Configuration conf : confs) {
				List<UserField> fields = userFieldRepository.getAll(conf.getId());

				if (!fields.isEmpty()) {
					userAttrMap.put(conf.getId(), fields);
					attrConf.add(conf);
				}
			}

			// When no configuration qualifies, neither userAttrMap nor confList is set, so the
			// template sees both as absent.
			if (!attrConf.isEmpty()) {
				velocityParams.put("userAttrMap", userAttrMap);
				velocityParams.put("confList", attrConf);
			}
		}

		List<CustomField> userCustomField = CustomFieldUtils.getSortedCustomFields(this::isSupportedUserType);
		// An empty list of user custom fields is stored as null, while customFieldList is stored
		// even when empty.
		velocityParams.put("userCfList", !userCustomField.isEmpty() ? userCustomField : null);
		velocityParams.put("customFieldList", CustomFieldUtils.getSortedCustomFields(this::isSupportedTargetCustomFieldType));
		velocityParams.put("baseUrl", getBaseUrl());
		// The factory itself is exposed as action so the template can call isMultiUser and
		// isSingleUser.
		velocityParams.put("action", this);
	}

	@Override
	protected void getVelocityParamsForView(final Map<String, Object> velocityParams,
											final AbstractDescriptor descriptor) {
		if (!(descriptor instanceof FunctionDescriptor)) {
			throw new IllegalArgumentException("Descriptor must be a FunctionDescriptor.");
		}

		FunctionDescriptor functionDescriptor = (FunctionDescriptor) descriptor;
		// toCopyPropertyData already drops rows with an empty source, so userFrom is never null in
		// the switch below.
		List<CopyPropertyDataDto> copyPropertyData =
			CopyPropertyData.toCopyPropertyData(functionDescriptor.getArgs())
				.stream()
				.map(dataRow -> {
					String userFrom = dataRow.getUserSource();
					int fieldId = dataRow.getFieldId();
					String copyToCf = dataRow.getTargetFieldId();
					boolean overwriteExistingValue = dataRow.isOverwriteExistingValue();

					String userFromName = "";

					// reporter, assignee and current map to fixed labels. Any other source is
					// treated as a custom field id, and an unknown id leaves the name empty.
					switch (userFrom) {
						case "reporter":
							userFromName = "Reporter";
							break;

						case "assignee":
							userFromName = "Assignee";
							break;

						case "current":
							userFromName = "Current user";
							break;

						default:
							CustomField cf = customFieldManager.getCustomFieldObject(userFrom);
							if (cf != null) {
								userFromName = cf.getName();
							}
							break;
					}

					// A field id with no stored field gives empty field and connection names
					// instead of failing.
					Optional<UserField> userField = userFieldRepository.getField(fieldId);
					String fieldName = userField.map(UserField::getNameInJira).orElse("");
					String connectionName = userField
						.map(UserField::getConfiguration)
						.map(Configuration::getName)
						.orElse("");

					String copyToCfName = "";
					boolean isMultiUserPicker = false;
					// A target custom field supplies its name and its multi-user flag. Otherwise
					// assignee, compared ignoring case, is labeled Assignee, and anything else
					// stays unnamed with the flag false.
					CustomField copyTargetCustomField = customFieldManager.getCustomFieldObject(copyToCf);
					if (copyTargetCustomField != null) {
						copyToCfName = copyTargetCustomField.getName();
						isMultiUserPicker = CustomFieldUtils.isMultiUser(copyTargetCustomField);
					} else if ("assignee".equalsIgnoreCase(copyToCf)) {
						copyToCfName = "Assignee";
					}

					return new CopyPropertyDataDto(userFrom, userFromName, fieldId, fieldName, connectionName,
						copyToCf, copyToCfName, overwriteExistingValue, isMultiUserPicker);
				}).collect(Collectors.toList());

		velocityParams.put("copyPropertyDataList", copyPropertyData);
		velocityParams.put("baseUrl", getBaseUrl());
	}

	public boolean isMultiUser(CustomField cf) {
		return CustomFieldUtils.isMultiUser(cf);
	}

	public boolean isSingleUser(CustomField cf) {
		return CustomFieldUtils.isSingleUserType(cf);
	}

	/**
	 * Source fields offered in the form are single-user or multi-user pickers.
	 */
	private boolean isSupportedUserType(CustomField cf) {
		return CustomFieldUtils.isSingleUserType(cf)
			|| CustomFieldUtils.isMultiUser(cf);
	}

	/**
	 * Target fields offered in the form are text, single and multi select, single and multi user
	 * pickers, and organizations fields.
	 */
	private boolean isSupportedTargetCustomFieldType(CustomField cf) {
		return CustomFieldUtils.isGenericTextType(cf)
			|| CustomFieldUtils.isSelectType(cf)
			|| CustomFieldUtils.isMultiSelectType(cf)
			|| CustomFieldUtils.isSingleUserType(cf)
			|| CustomFieldUtils.isMultiUser(cf)
			|| CustomFieldUtils.isOrganizationsType(cf);
	}

	/**
	 * The Jira base URL is read from application properties and passed to both the input and the
	 * view templates.
	 */
	private String getBaseUrl() {
		return applicationProperties.getString(APKeys.JIRA_BASEURL);
	}

}
