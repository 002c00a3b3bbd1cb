// Stand-in for Jira's API type com.atlassian.jira.web.action.admin.customfields.AbstractEditConfigurationItemAction: only the members the plug-in calls.
package com.atlassian.jira.web.action.admin.customfields;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.jira.web.action.JiraWebActionSupport;

/**
 * Base of the action that edits one configuration item of a custom field's field configuration; the host sets the
 * {@code fieldConfigId} request parameter.
 */
public abstract class AbstractEditConfigurationItemAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private final transient ManagedConfigurationItemService managedConfigurationItemService;

    private Long fieldConfigId;

    protected AbstractEditConfigurationItemAction(ManagedConfigurationItemService managedConfigurationItemService) {
        this.managedConfigurationItemService = managedConfigurationItemService;
    }

    public Long getFieldConfigId() {
        return fieldConfigId;
    }

    public void setFieldConfigId(Long fieldConfigId) {
        this.fieldConfigId = fieldConfigId;
    }

    /** @return the field configuration with {@link #getFieldConfigId()}, or {@code null} if there is none */
    public FieldConfig getFieldConfig() {
        return fieldConfigId == null ? null
                : ComponentAccessor.getComponent(FieldConfigManager.class).getFieldConfig(fieldConfigId);
    }

    /** @return the custom field of the field configuration, or {@code null} if there is no such configuration */
    public CustomField getCustomField() {
        FieldConfig fieldConfig = getFieldConfig();
        return fieldConfig == null ? null : fieldConfig.getCustomField();
    }
}
