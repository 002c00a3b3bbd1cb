/*
 * Handles the form that adds a group field mapping to a connection configuration. A GET shows the
 * input view. A POST to doSave validates the submitted values, stores a GroupField and redirects
 * back to that configuration's page. Validation collects every error first and only then aborts
 * with the INPUT result, so the form shows all problems together.
 */
package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;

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

@SupportedMethods({RequestMethod.GET})
public class AddGroupsFieldAction extends JiraWebActionSupport {

    private static final long serialVersionUID = 1L;

    private final transient ConfigurationRepository configurationRepository;
    private final transient GroupFieldRepository groupFieldRepository;


    @Getter
    @Setter
    private Integer configurationId;

    @Getter
    @Setter
    private String ldapFieldName;

    @Getter
    @Setter
    private String jiraFieldName;

    @Getter
    @Setter
    private String userReference; // "on" if marked

    @RequiresXsrfCheck
    @SupportedMethods({RequestMethod.POST})
    public String doSave() throws ResultException {
        // Order matters: validateForm throws before saveField runs, so nothing is stored for
        // invalid input.
        validateForm();
        saveField();
        // Closes the inline form with a redirect to the page of the configuration the field was
        // added to.
        return returnCompleteWithInlineRedirect(ConnectionConfigurationAction.configUrl(configurationId));
    }

    private void validateForm() throws ResultException {
        // A null id and an id with no stored configuration get the same general message rather
        // than a field error.
        if (configurationId == null || !configurationRepository.doesConfigurationExist(configurationId)) {
            addErrorMessage("Invalid Configuration.");
        }
        if (StringUtils.isBlank(ldapFieldName)) {
            addError("ldapFieldName", "You must specify a name of field in active directory.");
        }
        if (StringUtils.isBlank(jiraFieldName)) {
            addError("jiraFieldName", "You must specify a name of field in JIRA.");
        }

        // Throwing ResultException with INPUT stops doSave, so the form is shown again with every
        // collected message.
        if (getHasErrorMessages() || getHasErrors()) {
            throw new ResultException(INPUT);
        }
    }

    private void saveField() {
        GroupField groupField = GroupField.builder()
                .configurationId(configurationId)
                .nameInAd(ldapFieldName)
                .nameInJira(jiraFieldName)
                .containsUser("on".equalsIgnoreCase(userReference))
                .build();

        groupFieldRepository.createField(groupField);
    }

    @Override
    public String doExecute() {
        // A plain GET ends here and only shows the input form.
        return doDefault();
    }
    
    public String doDefault() {
        return INPUT;
    }

}
