package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;
import com.raldefen.jira.plugins.admanager.utils.CustomFieldUtils;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Generated;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import webwork.action.ResultException;

@Component
@SupportedMethods( RequestMethod.GET )
public class AddFieldAction extends JiraWebActionSupport
{
    private static final long serialVersionUID = 1L;

    // injected dependencies
    @ComponentImport
    private final transient CustomFieldManager customFieldManager;
    private final transient ConfigurationRepository configurationRepository;
    private final transient UserFieldRepository userFieldRepository;
    private final transient VisibilityGroupRepository visibilityGroupRepository;

    // fields
    private Integer configurationId;
    private String ldapFieldName;
    private String jiraFieldName;
    private String description;
    private String ldapFieldType;
    private String isSelectField;
    private String selectFieldCFid;
    private String sortCF;
    private String showOnPanel;
    private String showInUserHover;
    private String[] showToGroups;
    private String[] selectedCfContextIds;
    private String[] visibilityGroups;
    private Integer fieldId;

    @RequiresXsrfCheck
    @SupportedMethods( RequestMethod.POST )
    public String doSave() throws ResultException
    {
        this.validateForm();
        this.saveField();

        return this.returnCompleteWithInlineRedirect( ConnectionConfigurationAction.configUrl( this.configurationId ) );
    }

    private void validateForm() throws ResultException
    {
        if( this.configurationId == null || !this.configurationRepository.doesConfigurationExist( this.configurationId ) )
        {
            this.addError( "ldapFieldName", "Invalid Configuration." );

            throw new ResultException( INPUT );
        }

        if( StringUtils.isEmpty( this.ldapFieldName ) )
        {
            this.addError( "ldapFieldName", "You must specify a name of field in active directory." );
        }

        if( StringUtils.isEmpty( this.jiraFieldName ) )
        {
            this.addError( "jiraFieldName", "You must specify a name of field in JIRA." );
        }

        if( this.isSelectField != null && ( StringUtils.isEmpty( this.selectFieldCFid ) || this.selectFieldCFid.equals( "-1" ) ) )
        {
            this.addError( "isSelectField", "You must specify a custom field." );
        }

        if( this.getHasErrorMessages() || this.getHasErrors() )
        {
            throw new ResultException( INPUT );
        }
    }

    private void saveField()
    {
        List<Long> convertedContextIds = this.selectedCfContextIds != null
                        ? Stream.of( this.selectedCfContextIds ).map( Long::valueOf ).collect( Collectors.toList() ) : Collections.emptyList();

        UserField userField = UserField.builder().configurationId( this.configurationId ).nameInAd( this.ldapFieldName )
                        .nameInJira( this.jiraFieldName ).description( this.description )
                        .selectCfId( this.isSelectField != null ? this.selectFieldCFid : null )
                        .selectedCfContextIds( convertedContextIds ).sortCF( this.isSelectField != null && this.sortCF != null )
                        .showOnHover( this.showInUserHover != null ).showOnPanel( this.showOnPanel != null )
                        .fieldType( FieldType.valueOf( this.ldapFieldType ) ).build();

        Set<String> visibilityGroupsSet = this.getVisibilityGroups();

        if( this.fieldId == null )
        {
            UserField field = this.userFieldRepository.createField( userField );
            this.visibilityGroupRepository.saveVisibilityGroups( field.getId(), visibilityGroupsSet );
        }
        else
        {
            this.userFieldRepository.updateField( this.fieldId, userField );
            this.visibilityGroupRepository.saveVisibilityGroups( this.fieldId, visibilityGroupsSet );
        }
    }

    private Set<String> getVisibilityGroups()
    {
        return Stream.of( ArrayUtils.nullToEmpty( this.visibilityGroups ) ).filter( StringUtils::isNotBlank ).collect( Collectors.toSet() );
    }

    /**
     * @see com.atlassian.jira.web.action.JiraWebActionSupport#doExecute()
     */
    @Override
    public String doExecute()
    {
        return this.doDefault();
    }

    /**
     * This is the default action executed when first displaying the form.
     * 
     * @return "input" to render the form
     */
    public String doDefault()
    {
        this.showOnPanel = "on";
        return INPUT;
    }

    public List<CustomField> getSelectCustomFieldList()
    {
        return this.customFieldManager.getCustomFieldObjects().stream()
                        .filter( customField -> customField != null && CustomFieldUtils.isSelectable( customField ) )
                        .collect( Collectors.toList() );
    }

    @Inject
    @Generated
    public AddFieldAction( CustomFieldManager customFieldManager, ConfigurationRepository configurationRepository,
                    UserFieldRepository userFieldRepository, VisibilityGroupRepository visibilityGroupRepository )
    {

        // @formatter:off
        this.customFieldManager = customFieldManager;
        this.configurationRepository = configurationRepository;
        this.userFieldRepository = userFieldRepository;
        this.visibilityGroupRepository = visibilityGroupRepository;
        // @formatter:on
    }

    @Generated
    public CustomFieldManager getCustomFieldManager()
    {
        return this.customFieldManager;
    }

    @Generated
    public ConfigurationRepository getConfigurationRepository()
    {
        return this.configurationRepository;
    }

    @Generated
    public UserFieldRepository getUserFieldRepository()
    {
        return this.userFieldRepository;
    }

    @Generated
    public VisibilityGroupRepository getVisibilityGroupRepository()
    {
        return this.visibilityGroupRepository;
    }

    @Generated
    public Integer getConfigurationId()
    {
        return this.configurationId;
    }

    @Generated
    public String getLdapFieldName()
    {
        return this.ldapFieldName;
    }

    @Generated
    public String getJiraFieldName()
    {
        return this.jiraFieldName;
    }

    @Generated
    public String getDescription()
    {
        return this.description;
    }

    @Generated
    public String getLdapFieldType()
    {
        return this.ldapFieldType;
    }

    @Generated
    public String getIsSelectField()
    {
        return this.isSelectField;
    }

    @Generated
    public String getSelectFieldCFid()
    {
        return this.selectFieldCFid;
    }

    @Generated
    public String getSortCF()
    {
        return this.sortCF;
    }

    @Generated
    public String getShowOnPanel()
    {
        return this.showOnPanel;
    }

    @Generated
    public String getShowInUserHover()
    {
        return this.showInUserHover;
    }

    @Generated
    public String[] getShowToGroups()
    {
        return this.showToGroups;
    }

    @Generated
    public String[] getSelectedCfContextIds()
    {
        return this.selectedCfContextIds;
    }

    @Generated
    public Integer getFieldId()
    {
        return this.fieldId;
    }

    @Generated
    public void setConfigurationId( Integer configurationId )
    {
        this.configurationId = configurationId;
    }

    @Generated
    public void setLdapFieldName( String ldapFieldName )
    {
        this.ldapFieldName = ldapFieldName;
    }

    @Generated
    public void setJiraFieldName( String jiraFieldName )
    {
        this.jiraFieldName = jiraFieldName;
    }

    @Generated
    public void setDescription( String description )
    {
        this.description = description;
    }

    @Generated
    public void setLdapFieldType( String ldapFieldType )
    {
        this.ldapFieldType = ldapFieldType;
    }

    @Generated
    public void setIsSelectField( String isSelectField )
    {
        this.isSelectField = isSelectField;
    }

    @Generated
    public void setSelectFieldCFid( String selectFieldCFid )
    {
        this.selectFieldCFid = selectFieldCFid;
    }

    @Generated
    public void setSortCF( String sortCF )
    {
        this.sortCF = sortCF;
    }

    @Generated
    public void setShowOnPanel( String showOnPanel )
    {
        this.showOnPanel = showOnPanel;
    }

    @Generated
    public void setShowInUserHover( String showInUserHover )
    {
        this.showInUserHover = showInUserHover;
    }

    @Generated
    public void setShowToGroups( String[] showToGroups )
    {
        this.showToGroups = showToGroups;
    }

    @Generated
    public void setSelectedCfContextIds( String[] selectedCfContextIds )
    {
        this.selectedCfContextIds = selectedCfContextIds;
    }

    @Generated
    public void setVisibilityGroups( String[] visibilityGroups )
    {
        this.visibilityGroups = visibilityGroups;
    }

    @Generated
    public void setFieldId( Integer fieldId )
    {
        this.fieldId = fieldId;
    }
}
