/*
 * Backs the connection configuration admin page, which requires web sudo. Getters feed the view
 * with configurations, their user and group field mappings, custom field names and license status.
 * The XSRF-checked do* commands delete configurations or fields, or enable and disable a
 * configuration, and then redirect back. Each redirect after a field change or toggle goes through
 * configUrl, so the page reopens on the same configurationId. When no id is supplied, doExecute
 * falls back to the first stored configuration before rendering.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.gson.Gson;
import com.raldefen.jira.plugins.admanager.connection.configuration.ConfigurationService;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.utils.LicenseUtils;

import jakarta.inject.Inject;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@WebSudoRequired
@SupportedMethods({RequestMethod.GET})
@Getter
@RequiredArgsConstructor(onConstructor_ = @Inject)
public class ConnectionConfigurationAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;
    // Base page that configUrl extends; the delete-configuration command also redirects here.
    private static final String ACTION_URL = "ADIntegrationConfiguration.jspa";

    @ComponentImport
    private final transient PluginLicenseManager pluginLicenseManager;
    @ComponentImport
    private final transient CustomFieldManager customFieldManager;
    private final transient UserFieldRepository userFieldRepository;
    private final transient VisibilityGroupRepository visibilityGroupRepository;
    private final transient GroupFieldRepository groupFieldRepository;
    private final transient ConfigurationRepository configurationRepository;
    private final transient SynchronizationManager synchronizationManager;
    private final transient ConfigurationService configurationService;

    // Bound from the request; doExecute replaces a null value with the first stored
    // configuration's id.
    @Setter
    private Integer configurationId;

    @Setter
    private Integer fieldId;

    public List<Configuration> getConfigurationList() {
        return configurationRepository.getConfigurations();
    }

    @RequiresXsrfCheck
    public String doDeleteConfiguration() {
        // A null id skips the delete, and the page simply reloads.
        if (configurationId != null) {
            configurationService.deleteConfiguration(configurationId);
        }
        return getRedirect(ACTION_URL);
    }

    @RequiresXsrfCheck
    public String doDeleteField() {
        if (fieldId != null) {
            // Removes the field's visibility groups before the field itself.
            visibilityGroupRepository.removeVisibilityGroups(fieldId);
            userFieldRepository.deleteField(fieldId);
        }
        // configurationId is used only to pick the redirect target; it is not checked against the
        // deleted field.
        return getRedirect(configUrl(configurationId));
    }

    @RequiresXsrfCheck
    public String doDeleteGroupsField() {
        if (fieldId != null) {
            groupFieldRepository.deleteField(fieldId);
        }
        return getRedirect(configUrl(configurationId));
    }

    @Override
    public String doExecute() throws Exception {
        if (this.configurationId == null) {
            // If no configuration is stored, configurationId stays null for the view.
            this.configurationId = configurationRepository.getFirstConfiguration().map(Configuration::getId).orElse(null);
        }
        return super.doExecute();
    }

    @RequiresXsrfCheck
    public String doDisable() {
        configurationService.disableConfiguration(configurationId);
        return getRedirect(configUrl(configurationId));
    }

    @RequiresXsrfCheck
    public String doEnable() {
        configurationService.enableConfiguration(configurationId);
        return getRedirect(configUrl(configurationId));
    }

    public List<UserField> getSortedFields(Configuration conf) {
        // The order follows the configuration's stored fieldOrder, which is passed to the
        // repository.
        return userFieldRepository.getAllSorted(conf.getId(), conf.getFieldOrder());
    }

    public List<GroupField> getSortedGroupFields(Configuration conf) {
        return groupFieldRepository.getFieldsForConfiguration(conf.getId());
    }

    public String getCustomFieldName(String customFieldId) {
        // Returns an empty string for a null or empty id, or when no custom field has that id, so
        // the view can print the result directly.
        if (StringUtils.isNotEmpty(customFieldId)) {
            CustomField cf = customFieldManager.getCustomFieldObject(customFieldId);
            if (cf != null) {
                return cf.getName();
            }
        }
        return "";
    }

    public String getLicenseError() {
        // null means the license is valid; otherwise the message from LicenseUtils is returned for
        // display.
        if (!LicenseUtils.isLicenseValid(pluginLicenseManager)) {
            return LicenseUtils.getLicenseError(pluginLicenseManager);
        }

        return null;
    }

    // Example: configUrl(5) gives "ADIntegrationConfiguration.jspa?configurationId=5".
    public static String configUrl(Integer configurationId) {
        return ACTION_URL + "?configurationId=" + configurationId;
    }

    // Builds a new default Gson instance on every call.
    public static String toJson(Object o) {
        return new Gson().toJson(o);
    }
}
