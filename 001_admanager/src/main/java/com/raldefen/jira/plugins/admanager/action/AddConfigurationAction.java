package com.raldefen.jira.plugins.admanager.action;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.raldefen.jira.plugins.admanager.action.dto.DirectoryWrapper;
import com.raldefen.jira.plugins.admanager.connection.configuration.ConfigurationService;
import com.raldefen.jira.plugins.admanager.connection.configuration.dto.DirectoryDataDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.utils.Utils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Generated;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.stereotype.Component;

@Component
@SupportedMethods( RequestMethod.GET )
public class AddConfigurationAction extends JiraWebActionSupport
{
    private static final long serialVersionUID = 1L;

    // injected dependencies
    @ComponentImport
    private final transient CrowdDirectoryService crowdDirectoryService;
    private final transient SynchronizationManager synchronizationManager;
    private final transient ConfigurationRepository configurationRepository;
    private final transient GroupFieldRepository groupFieldRepository;
    private final transient UserFieldRepository userFieldRepository;
    private final transient ConfigurationService configurationService;
    private final transient EncryptionManager encryptionManager;

    // fields
    private Integer configurationId;
    private Long importUserDirectory;
    private Long ldapDirectory;
    private String name;
    private String url;
    private String userDn;
    private String password;
    private String baseDn;
    private String userSynchLogin;
    private String userFilter;
    private String enabled;
    private String profileTitle;
    private String cronExpression;
    private String runPeriodically;
    private String followReferrals;
    private String deleteForInactivePeriod;
    private String synchronizeOnFinish;
    private String synchronizeGroup;
    private String groupAttributeName;
    private String groupFilter;
    private String memberAttributeName;
    private String debugMode;
    private String[] selectedField;
    private String[] selectedGroupsField;
    private String disableOptions;
    private String clearDataDisabledUsers;

    @RequiresXsrfCheck
    @SupportedMethods( RequestMethod.POST )
    public String doSave()
    {
        Long directoryId;

        if( this.importUserDirectory != null )
        {
            directoryId = this.importUserDirectory;
            this.configurationService.getDirectoryData( this.importUserDirectory ).ifPresent( this::copyDataFromDirectory );
            this.synchronizeGroup = "true";
        }
        else
        {
            directoryId = this.ldapDirectory;
        }

        if( this.runPeriodically == null )
        {
            this.cronExpression = null;
        }

        Configuration configuration = this.createConfiguration( directoryId );

        if( ArrayUtils.isNotEmpty( this.selectedField ) )
        {
            Arrays.stream( this.selectedField ).forEach( field -> this.addField( this.configurationId, field ) );
        }

        if( ArrayUtils.isNotEmpty( this.selectedGroupsField ) )
        {
            Arrays.stream( this.selectedGroupsField ).forEach( field -> this.addGroupsField( this.configurationId, field ) );
        }

        if( this.runPeriodically != null )
        {
            this.synchronizationManager.scheduleSynchronizations( configuration );
        }

        if( this.synchronizeOnFinish != null )
        {
            this.synchronizationManager.scheduleRunOnceSynchronization( configuration );
        }

        return returnCompleteWithInlineRedirect( ConnectionConfigurationAction.configUrl( this.configurationId ) );
    }

    private Configuration createConfiguration( Long directoryId )
    {
        Configuration newConfig = Configuration.builder().name( this.name ).directoryId( directoryId ).url( this.url ).userDn( this.userDn )
                        .password( this.encryptionManager.encrypt( this.password ) ).baseDn( this.baseDn )
                        .userLoginField( this.userSynchLogin ).userFilter( this.userFilter ).followReferrals( this.followReferrals != null )
                        .deleteForInactivePeriod( this.deleteForInactivePeriod ).enabled( this.enabled != null )
                        .profileTitle( this.profileTitle ).cronExpression( this.cronExpression )
                        .synchronizeGroup( this.synchronizeGroup != null ).groupAttributeName( this.groupAttributeName )
                        .groupFilter( this.groupFilter ).groupMemberAttributeName( this.memberAttributeName )
                        .debugMode( this.debugMode != null ).disableOptions( this.disableOptions != null )
                        .clearDataDisabledUsers( this.clearDataDisabledUsers != null ).build();

        Configuration config = this.configurationRepository.createConfiguration( newConfig );

        this.configurationId = config.getId();

        return config;
    }

    private void copyDataFromDirectory( DirectoryDataDTO data )
    {
        this.name = data.getName();
        this.url = data.getUrl();
        this.userDn = data.getUserDn();
        this.password = data.getPassword();
        this.baseDn = data.getBaseDn();
        this.userSynchLogin = data.getUserSynchLogin();
        this.userFilter = data.getUserFilter();
        this.followReferrals = data.getFollowReferrals();
        this.deleteForInactivePeriod = "-1";
        this.groupAttributeName = data.getGroupAttributeName();
        this.groupFilter = data.getGroupFilter();
        this.memberAttributeName = data.getMemberAttributeName();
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
        this.runPeriodically = "on";
        this.followReferrals = "on";
        this.deleteForInactivePeriod = "-1";
        this.enabled = "on";
        this.cronExpression = Utils.DEFAULT_CRON_EXPRESSION;
        this.disableOptions = "on";

        return INPUT;
    }

    public List<DirectoryWrapper> getLdapDirectories()
    {
        List<DirectoryWrapper> result = new ArrayList<>();
        List<Directory> allDirectories = this.crowdDirectoryService.findAllDirectories();

        for( Directory dir : allDirectories )
        {
            DirectoryType type = dir.getType();
            if( DirectoryType.CONNECTOR.equals( type ) )
            {
                result.add( new DirectoryWrapper( dir ) );
            }
        }

        return !result.isEmpty() ? result : null;
    }

    public List<String> getInitialFields()
    {
        return Arrays.stream( PredefinedField.values() ).map( PredefinedField::getNameInJira ).collect( Collectors.toList() );
    }

    private void addField( int configurationId, String value )
    {
        PredefinedField.findById( value ).ifPresent( field -> {

            UserField userField = UserField.builder().configurationId( configurationId ).nameInAd( field.getNameInAd() )
                            .nameInJira( field.getNameInJira() ).fieldType( field.getFieldType() ).build();
            this.userFieldRepository.createField( userField );

        } );
    }

    private void addGroupsField( int configurationId, String value )
    {
        PredefinedGroupField.findByNameInAd( value ).ifPresent( field -> {

            GroupField groupField = GroupField.builder().configurationId( configurationId ).nameInAd( value )
                            .nameInJira( field.getNameInJira() ).containsUser( field.isContainsUser() ).build();
            this.groupFieldRepository.createField( groupField );

        } );
    }

    @Inject
    @Generated
    public AddConfigurationAction( CrowdDirectoryService crowdDirectoryService, SynchronizationManager synchronizationManager,
                    ConfigurationRepository configurationRepository, GroupFieldRepository groupFieldRepository, UserFieldRepository userFieldRepository,
                    ConfigurationService configurationService, EncryptionManager encryptionManager )
    {

        // @formatter:off
        this.crowdDirectoryService = crowdDirectoryService;
        this.synchronizationManager = synchronizationManager;
        this.configurationRepository = configurationRepository;
        this.groupFieldRepository = groupFieldRepository;
        this.userFieldRepository = userFieldRepository;
        this.configurationService = configurationService;
        this.encryptionManager = encryptionManager;
        // @formatter:on
    }

    @Generated
    public void setConfigurationId( Integer configurationId )
    {
        this.configurationId = configurationId;
    }

    @Generated
    public void setImportUserDirectory( Long importUserDirectory )
    {
        this.importUserDirectory = importUserDirectory;
    }

    @Generated
    public void setLdapDirectory( Long ldapDirectory )
    {
        this.ldapDirectory = ldapDirectory;
    }

    @Generated
    public void setName( String name )
    {
        this.name = name;
    }

    @Generated
    public void setUrl( String url )
    {
        this.url = url;
    }

    @Generated
    public void setUserDn( String userDn )
    {
        this.userDn = userDn;
    }

    @Generated
    public void setPassword( String password )
    {
        this.password = password;
    }

    @Generated
    public void setBaseDn( String baseDn )
    {
        this.baseDn = baseDn;
    }

    @Generated
    public void setUserSynchLogin( String userSynchLogin )
    {
        this.userSynchLogin = userSynchLogin;
    }

    @Generated
    public void setUserFilter( String userFilter )
    {
        this.userFilter = userFilter;
    }

    @Generated
    public void setEnabled( String enabled )
    {
        this.enabled = enabled;
    }

    @Generated
    public void setProfileTitle( String profileTitle )
    {
        this.profileTitle = profileTitle;
    }

    @Generated
    public void setCronExpression( String cronExpression )
    {
        this.cronExpression = cronExpression;
    }

    @Generated
    public void setRunPeriodically( String runPeriodically )
    {
        this.runPeriodically = runPeriodically;
    }

    @Generated
    public void setFollowReferrals( String followReferrals )
    {
        this.followReferrals = followReferrals;
    }

    @Generated
    public void setDeleteForInactivePeriod( String deleteForInactivePeriod )
    {
        this.deleteForInactivePeriod = deleteForInactivePeriod;
    }

    @Generated
    public void setSynchronizeOnFinish( String synchronizeOnFinish )
    {
        this.synchronizeOnFinish = synchronizeOnFinish;
    }

    @Generated
    public void setSynchronizeGroup( String synchronizeGroup )
    {
        this.synchronizeGroup = synchronizeGroup;
    }

    @Generated
    public void setGroupAttributeName( String groupAttributeName )
    {
        this.groupAttributeName = groupAttributeName;
    }

    @Generated
    public void setGroupFilter( String groupFilter )
    {
        this.groupFilter = groupFilter;
    }

    @Generated
    public void setMemberAttributeName( String memberAttributeName )
    {
        this.memberAttributeName = memberAttributeName;
    }

    @Generated
    public void setDebugMode( String debugMode )
    {
        this.debugMode = debugMode;
    }

    @Generated
    public void setSelectedField( String[] selectedField )
    {
        this.selectedField = selectedField;
    }

    @Generated
    public void setSelectedGroupsField( String[] selectedGroupsField )
    {
        this.selectedGroupsField = selectedGroupsField;
    }

    @Generated
    public void setDisableOptions( String disableOptions )
    {
        this.disableOptions = disableOptions;
    }

    @Generated
    public void setClearDataDisabledUsers( String clearDataDisabledUsers )
    {
        this.clearDataDisabledUsers = clearDataDisabledUsers;
    }

    @Generated
    public CrowdDirectoryService getCrowdDirectoryService()
    {
        return this.crowdDirectoryService;
    }

    @Generated
    public SynchronizationManager getSynchronizationManager()
    {
        return this.synchronizationManager;
    }

    @Generated
    public ConfigurationRepository getConfigurationRepository()
    {
        return this.configurationRepository;
    }

    @Generated
    public GroupFieldRepository getGroupFieldRepository()
    {
        return this.groupFieldRepository;
    }

    @Generated
    public UserFieldRepository getUserFieldRepository()
    {
        return this.userFieldRepository;
    }

    @Generated
    public ConfigurationService getConfigurationService()
    {
        return this.configurationService;
    }

    @Generated
    public EncryptionManager getEncryptionManager()
    {
        return this.encryptionManager;
    }

    @Generated
    public Integer getConfigurationId()
    {
        return this.configurationId;
    }

    @Generated
    public Long getImportUserDirectory()
    {
        return this.importUserDirectory;
    }

    @Generated
    public Long getLdapDirectory()
    {
        return this.ldapDirectory;
    }

    @Generated
    public String getName()
    {
        return this.name;
    }

    @Generated
    public String getUrl()
    {
        return this.url;
    }

    @Generated
    public String getUserDn()
    {
        return this.userDn;
    }

    @Generated
    public String getPassword()
    {
        return this.password;
    }

    @Generated
    public String getBaseDn()
    {
        return this.baseDn;
    }

    @Generated
    public String getUserSynchLogin()
    {
        return this.userSynchLogin;
    }

    @Generated
    public String getUserFilter()
    {
        return this.userFilter;
    }

    @Generated
    public String getEnabled()
    {
        return this.enabled;
    }

    @Generated
    public String getProfileTitle()
    {
        return this.profileTitle;
    }

    @Generated
    public String getCronExpression()
    {
        return this.cronExpression;
    }

    @Generated
    public String getRunPeriodically()
    {
        return this.runPeriodically;
    }

    @Generated
    public String getFollowReferrals()
    {
        return this.followReferrals;
    }

    @Generated
    public String getDeleteForInactivePeriod()
    {
        return this.deleteForInactivePeriod;
    }

    @Generated
    public String getSynchronizeOnFinish()
    {
        return this.synchronizeOnFinish;
    }

    @Generated
    public String getSynchronizeGroup()
    {
        return this.synchronizeGroup;
    }

    @Generated
    public String getGroupAttributeName()
    {
        return this.groupAttributeName;
    }

    @Generated
    public String getGroupFilter()
    {
        return this.groupFilter;
    }

    @Generated
    public String getMemberAttributeName()
    {
        return this.memberAttributeName;
    }

    @Generated
    public String getDebugMode()
    {
        return this.debugMode;
    }

    @Generated
    public String[] getSelectedField()
    {
        return this.selectedField;
    }

    @Generated
    public String[] getSelectedGroupsField()
    {
        return this.selectedGroupsField;
    }

    @Generated
    public String getDisableOptions()
    {
        return this.disableOptions;
    }

    @Generated
    public String getClearDataDisabledUsers()
    {
        return this.clearDataDisabledUsers;
    }
}
