/*
 * Drives the dialog that copies a connection configuration under a new name. A GET prefills the
 * name as "Copy of" followed by the source name. A POST to doDuplicate copies the configuration,
 * schedules synchronizations for the copy and redirects to the copy's page.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;

import jakarta.inject.Inject;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import webwork.action.ResultException;

@Component
@RequiredArgsConstructor(onConstructor_ = @Inject)
@Getter
@Setter

@SupportedMethods({RequestMethod.GET})
public class DuplicateConfigurationAction extends JiraWebActionSupport {

    private final transient SynchronizationManager synchronizationManager;
    private final transient ConfigurationRepository configurationRepository;

    private Integer configurationId;
    private String configurationName;

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doDuplicate() throws ResultException {
        // The existence check comes before the name check, so an invalid id is reported even when
        // the name is blank.
        if (configurationId != null && configurationRepository.doesConfigurationExist(configurationId)) {
            if (StringUtils.isBlank(configurationName)) {
                addError("configurationName", "You must specify connection name.");
                // Throwing with INPUT shows the dialog again and stops before any copy is made.
                throw new ResultException(INPUT);
            }
            Configuration newConf = configurationRepository.copyConfiguration(configurationId, configurationName);
            // The copy gets its own scheduled synchronizations, and the redirect uses the new id
            // rather than the source id.
            synchronizationManager.scheduleSynchronizations(newConf);
            return returnCompleteWithInlineRedirect(ConnectionConfigurationAction.configUrl(newConf.getId()));
        } else {
            // An unknown or missing id is reported as an error on the configurationName field.
            addError("configurationName", "Invalid Configuration.");
            throw new ResultException(INPUT);
        }
    }

    @Override
    public String doExecute() {
        return doDefault();
    }

    public String doDefault() {
        // When there is no id, or no configuration with that id, the name stays as bound from the
        // request.
        if (configurationId != null) {
            configurationRepository.getConfiguration(configurationId.intValue())
                    .ifPresent(conf -> configurationName = "Copy of " + conf.getName());
        }
        return INPUT;
    }
}
