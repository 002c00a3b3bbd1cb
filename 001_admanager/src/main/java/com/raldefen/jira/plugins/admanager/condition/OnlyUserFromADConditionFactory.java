/*
 * Supplies the screen data and stored arguments for the condition above. getVelocityParamsForInput
 * offers only directory configurations that have at least one user-type field, together with a map
 * from configuration id to those fields, or an error message when nothing qualifies. The edit
 * screen runs the input step and then the view step on the same map, so it carries both the
 * choices and the saved values. getDescriptorParams turns the submitted form into the three
 * arguments the condition reads.
 */
package com.raldefen.jira.plugins.admanager.condition;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.plugin.workflow.AbstractWorkflowPluginFactory;
import com.atlassian.jira.plugin.workflow.WorkflowPluginConditionFactory;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class OnlyUserFromADConditionFactory extends AbstractWorkflowPluginFactory implements WorkflowPluginConditionFactory {

    private final ConfigurationRepository configurationRepository;

    private final UserFieldRepository userFieldRepository;

    @Override
    protected void getVelocityParamsForInput(Map<String, Object> velocityParams) {
        final List<Configuration> confs = configurationRepository.getConfigurations();

        // The two messages separate "no configurations at all" from "configurations exist but none
        // has a user-type field"; confList and refToUserMap are set only when at least one
        // configuration qualifies.
        if (!confs.isEmpty()) {
            Map<Integer, List<UserField>> refToUserMap = new HashMap<>();
            List<Configuration> filterConfList = new ArrayList<>();
            for (Configuration conf: confs) {
                // One repository query per configuration; configurations with no user-type fields
                // are left out of both the list and the map.
                List<UserField> fieldsOfUserType = userFieldRepository.getFieldsOfUserType(conf.getId());

                if (!fieldsOfUserType.isEmpty()) {
                    refToUserMap.put(conf.getId(), fieldsOfUserType);
                    filterConfList.add(conf);
                }
            }

            if (!filterConfList.isEmpty()) {
                velocityParams.put("confList", filterConfList);
                velocityParams.put("refToUserMap", refToUserMap);
            } else {
                velocityParams.put("adconferrmessage", "No fields with reference to user in Active Directory.");
            }
        } else {
            velocityParams.put("adconferrmessage", "No Active Directory configurations.");
        }

        final List<CustomField> userCustomFields = CustomFieldUtils.getAllUserCFTypeCustomFields();
        // An empty or missing list is stored as null, so userCfList is either null or non-empty.
        velocityParams.put("userCfList", CollectionUtils.isNotEmpty(userCustomFields) ? userCustomFields : null);
    }

    @Override
    protected void getVelocityParamsForEdit(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        getVelocityParamsForInput(velocityParams);
        getVelocityParamsForView(velocityParams, descriptor);
    }

    @Override
    protected void getVelocityParamsForView(Map<String, Object> velocityParams, AbstractDescriptor descriptor) {
        // Any other descriptor type is rejected with IllegalArgumentException.
        if (descriptor instanceof ConditionDescriptor conditionDescriptor) {
            String fieldId = (String) conditionDescriptor.getArgs().get("change_assignee_fieldId");

            if (fieldId != null) {
                velocityParams.put("fieldId", fieldId);

                // fieldNameAD and confNameAD are set only when both the field and its
                // configuration still exist; a stale id leaves just fieldId. A non-numeric id
                // makes Integer.parseInt throw.
                userFieldRepository.getField(Integer.parseInt(fieldId))
                        .ifPresent(field ->
                                configurationRepository.getConfiguration(field.getConfigurationId())
                                        .ifPresent(configuration -> {
                                            velocityParams.put("fieldNameAD", field.getNameInJira());
                                            velocityParams.put("confNameAD", configuration.getName());
                                        }));
            }

            final String userFrom = (String) conditionDescriptor.getArgs().get("user_from");
            velocityParams.put("userFrom", userFrom);

            final String emptyManager = (String) conditionDescriptor.getArgs().get("empty_manager");
            // An empty string is normalised to null, matching what getDescriptorParams stores when
            // the option is off.
            velocityParams.put("emptyManager", StringUtils.isNotEmpty(emptyManager) ? emptyManager : null);

        } else {
            throw new IllegalArgumentException("Descriptor must be a ConditionDescriptor.");
        }
    }

    @Override
    public Map<String, ?> getDescriptorParams(Map<String, Object> conditionParams) {
        Map<String, String> params = new HashMap<>();

        // userFrom is sent as "<user source>::<field id>"
        final String userFrom = extractSingleParam(conditionParams, "userFrom");
        if (userFrom != null && userFrom.length() > 0) {
            // Example: "src::12" gives user_from "src" and change_assignee_fieldId "12";
            // "src::12::x" drops the third part; a value without "::" stores neither key, which
            // makes the condition pass unconditionally.
            String[] vals = userFrom.split("::");
            if (vals.length > 1) {
                params.put("user_from", vals[0]);
                params.put("change_assignee_fieldId", vals[1]);
            }
        }

        // empty_manager is written in every branch, as null when absent or empty, so the key is
        // always present in the returned map.
        if (conditionParams.containsKey("emptyManager")) {
            final String emptyManager = extractSingleParam(conditionParams, "emptyManager");

            if (emptyManager != null && emptyManager.length() > 0) {
                params.put("empty_manager", emptyManager);
            } else {
                params.put("empty_manager", null);
            }
        } else {
            params.put("empty_manager", null);
        }

        return params;
    }
}
