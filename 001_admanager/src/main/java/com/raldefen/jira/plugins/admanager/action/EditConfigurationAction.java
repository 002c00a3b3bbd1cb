/*
 * Backs the form that edits one stored AD synchronization configuration: doDefault loads the
 * configuration chosen by configurationId into the string fields the form shows, and doSave
 * validates the submitted fields, rebuilds a Configuration from them, stores it under the same id
 * and then adjusts the scheduled synchronization job. Checkbox fields hold "on" when ticked and
 * null otherwise, and are turned into booleans only when the Configuration is built. Values that
 * must be compared with the stored configuration, such as the cron expression and the password,
 * are read through the repository before the update is written.
 */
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
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.utils.Utils;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.quartz.CronExpression;
import org.springframework.stereotype.Component;

import webwork.action.ResultException;

/**
 * GET is the default method for the action, and doSave narrows itself to POST; Lombok getters and
 * setters expose every field so the form can read and fill them.
 */
@Component
@SupportedMethods(RequestMethod.GET)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@Getter
@Setter
public class EditConfigurationAction extends JiraWebActionSupport {
    @ComponentImport
    private final transient CrowdDirectoryService crowdDirectoryService;
    private final transient SynchronizationManager synchronizationManager;
    private final transient ConfigurationRepository configurationRepository;
    private final transient EncryptionManager encryptionManager;
    
    /**
     * Selects the record loaded in doDefault and the record overwritten in doSave; when it is
     * null, doDefault leaves the form empty.
     */
    private Integer configurationId;
    private Long ldapDirectory;
    private String name;
    private String url;
    private String userDn;
    private String password;
    private String baseDn;
    private String userSynchLogin;
    private String userFilter;
    /**
     * This and the other checkbox-style strings below carry "on" when ticked and null when absent,
     * and saveConfiguration tests most of them only for non-null.
     */
    private String enabled;
    private String profileTitle;
    private String cronExpression;
    private String runPeriodically;
    private String followReferrals;
    private String deleteForInactivePeriod;
    private String synchronizeGroup;
    private String groupAttributeName;
    private String groupFilter;
    private String memberAttributeName;
    private String debugMode;
    private String disableOptions;
    private String avatarsImport;
    private String avatarField;
    private String clearDataDisabledUsers;
    /**
     * Set inside saveConfiguration before the update is written, then read by
     * shouldCreateScheduledJob during editCronSchedule.
     */
    private boolean cronChanged;
    
    @RequiresXsrfCheck
    @SupportedMethods(RequestMethod.POST)
    public String doSave() throws ResultException {
        // Throws ResultException(INPUT) on any error, so the form is shown again and nothing below
        // runs: no save and no scheduling change.
        validateForm();
        
        Configuration configuration = saveConfiguration();
        // Runs after the save so the scheduler works with the configuration as stored.
        editCronSchedule(configuration);
        
        return returnCompleteWithInlineRedirect(ConnectionConfigurationAction.configUrl(configurationId));
    }

    private void validateForm() throws ResultException {
        if (StringUtils.isEmpty(name)) {
            addError("name","You must specify name of configuration.");
        }
        if (StringUtils.isEmpty(url)) {
            addError("url","You must specify url address.");
        }
        if (StringUtils.isEmpty(userDn)) {
            addError("userDn","You must specify login fields.");
        }
        if (StringUtils.isEmpty(baseDn)) {
            addError("baseDn","You must specify base DN.");
        }
        if (StringUtils.isEmpty(userSynchLogin)) {
            addError("userSynchLogin","You must specify login field.");
        }
        if (StringUtils.isEmpty(profileTitle)) {
            addError("profileTitle","You must specify profile title.");
        }
        // With periodic runs off, the cron is cleared so the saved configuration carries none,
        // which lets editCronSchedule remove an existing job.
        if (runPeriodically != null) {
            validateCronExpression();
        } else {
            cronExpression = null;
        }
        if (synchronizeGroup != null) {
            validateGroupSynchronizationAttributes();
        }
        // -1 is the smallest accepted value, so "-2" gives an error while "-1" and "30" pass.
        if (isNumberLessThan(deleteForInactivePeriod, -1)) {
            addError("deleteForInactivePeriod", "You must type value greater than or equal to -1");
        }
        if (StringUtils.isEmpty(userFilter)) {
            addError("userFilter","You must specify user filter of configuration.");
        }
        if (isOn(avatarsImport) && StringUtils.isEmpty(avatarField)) {
            addError("avatarField","Picture field name in AD is required.");
        }

        // Field errors and general error messages both stop the save.
        if (getHasErrorMessages() || getHasErrors()) {
            throw new ResultException(INPUT);
        }
    }
    
    /**
     * Strips one leading minus before the digit check so negative numbers are parsed too: "-2"
     * becomes "2", is numeric, and parseInt("-2") < -1 is true. Null, empty or non-digit text
     * fails isNumeric and yields false, so such values are not reported by this check.
     */
    private boolean isNumberLessThan(String number, int min) {
        return StringUtils.isNumeric(StringUtils.removeStart(number, "-")) && Integer.parseInt(number) < min;
    }

    private void validateGroupSynchronizationAttributes() {
        if (StringUtils.isEmpty(groupAttributeName)) {
            addError("groupAttributeName","You must specify Group attributes name.");
        }
        if (StringUtils.isEmpty(groupFilter)) {
            addError("groupFilter","You must specify Group filter.");
        }
        if (StringUtils.isEmpty(memberAttributeName)) {
            addError("memberAttributeName","You must specify Member attribute name.");
        }

    }

    private void validateCronExpression() {
        if (StringUtils.isEmpty(cronExpression)) {
            addError("cronExpression","You must specify cron expression.");
        } else if (!CronExpression.isValidExpression(cronExpression)) {
            addError("cronExpression","Invalid cron expression.");
        }
    }

    private Configuration saveConfiguration() {
        // Must be computed before updateConfiguration below, because afterwards the stored cron
        // equals the submitted one and the comparison would report no change.
        cronChanged = cronChanged();
        // getPassword is evaluated here, before the update, so it can still read the old password;
        // the avatar field is kept only when avatar import is ticked, otherwise null is stored.
        Configuration modifiedConfig = Configuration.builder()
            .name(name).directoryId(ldapDirectory).url(url).userDn(userDn).password(getPassword()).baseDn(baseDn)
            .userLoginField(userSynchLogin).userFilter(userFilter).followReferrals(followReferrals != null)
            .deleteForInactivePeriod(deleteForInactivePeriod).enabled(enabled != null)
            .profileTitle(profileTitle).cronExpression(cronExpression)
            .synchronizeGroup(synchronizeGroup != null).groupAttributeName(groupAttributeName)
            .groupFilter(groupFilter).groupMemberAttributeName(memberAttributeName).debugMode(debugMode != null)
            .disableOptions(disableOptions != null).avatarField(isOn(avatarsImport) ? avatarField : null)
            .clearDataDisabledUsers(clearDataDisabledUsers != null)
            .build();
        return configurationRepository.updateConfiguration(configurationId, modifiedConfig);
    }
    
    // Keeps the stored password when none was submitted
    private String getPassword() {
        // A non-empty submission is encrypted before storage; an empty one passes the already
        // stored value through unchanged.
        return StringUtils.isNotEmpty(password) ? encryptionManager.encrypt(password) : getOriginalPassword();
    }
    
    private String getOriginalPassword() {
        // Falls back to an empty string when no configuration exists for the id.
        return configurationRepository.getConfiguration(configurationId)
            .map(Configuration::getPassword).orElse("");
    }
    
    private void editCronSchedule(Configuration configuration) {
        boolean isScheduled = synchronizationManager.hasScheduledSynchronizations(configuration);
        // For example, with periodic runs ticked, an existing job and an unchanged cron, no call
        // is made; change the cron and the job is scheduled again; untick it while a job exists
        // and the job is removed; unticked with no job does nothing.
        if (shouldCreateScheduledJob(isScheduled)) {
            synchronizationManager.scheduleSynchronizations(configuration);
        } else if (shouldRemoveScheduledJob(isScheduled)) {
            synchronizationManager.unScheduleSynchronizations(configuration);
        }
    }

    private boolean shouldCreateScheduledJob(boolean isScheduled) {
        // Schedules when periodic runs are ticked and either no job exists yet or the cron differs
        // from the one stored before the save.
        return runPeriodically != null && (!isScheduled || cronChanged);
    }

    private boolean shouldRemoveScheduledJob(boolean isScheduled) {
        return runPeriodically == null && isScheduled;
    }

    @Override
    public String doExecute() {
        return doDefault();
    }
    
    public String doDefault() {
        // A missing id, or an id with no stored configuration, leaves every field empty and still
        // shows the form.
        if (configurationId != null) {
            configurationRepository.getConfiguration(configurationId)
                .ifPresent(this::initializeConfiguration);
        }
        return INPUT;
    }
    
    private void initializeConfiguration(Configuration conf) {
        ldapDirectory = conf.getDirectoryId();
        name = conf.getName();
        url = conf.getUrl();
        userDn = conf.getUserDn();
        password = conf.getPassword();
        baseDn = conf.getBaseDn();
        userSynchLogin = conf.getUserLoginField();
        userFilter = conf.getUserFilter();
        enabled = toCheckboxValue(conf.isEnabled());
        debugMode = toCheckboxValue(conf.isDebugMode());
        profileTitle = conf.getProfileTitle();
        followReferrals = toCheckboxValue(conf.isFollowReferrals());
        deleteForInactivePeriod = conf.getDeleteForInactivePeriod();
        // The periodic-run checkbox is derived from whether a cron is stored, not from a separate
        // flag.
        runPeriodically = toCheckboxValue(StringUtils.isNotEmpty(conf.getCronExpression()));
        cronExpression = getCronExpression(conf);
        synchronizeGroup = toCheckboxValue(conf.isSynchronizeGroup());
        groupAttributeName = conf.getGroupAttributeName();
        groupFilter = conf.getGroupFilter();
        memberAttributeName = conf.getGroupMemberAttributeName();
        disableOptions = toCheckboxValue(conf.isDisableOptions());
        avatarField = conf.getAvatarField();
        // Avatar import shows as ticked whenever an avatar field name is stored.
        avatarsImport = toCheckboxValue(StringUtils.isNotEmpty(avatarField));
        clearDataDisabledUsers = toCheckboxValue(conf.isClearDataDisabledUsers());
    }
    
    private String getCronExpression(Configuration conf) {
        // With no stored cron, the form is prefilled with Utils.DEFAULT_CRON_EXPRESSION while
        // runPeriodically stays unticked, so validateForm discards that default unless the user
        // ticks the checkbox.
        return StringUtils.isNotEmpty(conf.getCronExpression()) ? conf.getCronExpression() : Utils.DEFAULT_CRON_EXPRESSION;
    }
    
    private String toCheckboxValue(boolean isOn) {
        return isOn ? "on" : null;
    }
    
    private boolean isOn(String stringBoolean) {
        return "on".equals(stringBoolean);
    }
    
    /**
     * Offers only CONNECTOR-type directories from Crowd as choices for ldapDirectory, each wrapped
     * in a DirectoryWrapper for the form.
     */
    public List<DirectoryWrapper> getLdapDirectories() {
        List<DirectoryWrapper> result = new ArrayList<>();
        List<Directory> allDirectories = crowdDirectoryService.findAllDirectories();
        for (Directory dir : allDirectories) {
            DirectoryType type = dir.getType();
            if (type.equals(DirectoryType.CONNECTOR)) {
                result.add(new DirectoryWrapper(dir));
            }
        }
        return result;
    }
    
    /**
     * Returns true when no configuration is stored or the stored one has no cron, since mapping a
     * null cron yields an empty Optional. Otherwise it returns true only if the stored and
     * submitted crons differ, so identical strings give false.
     */
    private boolean cronChanged() {
        return configurationRepository.getConfiguration(configurationId)
            .map(Configuration::getCronExpression)
            .map(originalCron -> !Objects.equals(originalCron, cronExpression))
            .orElse(true);
    }
}
