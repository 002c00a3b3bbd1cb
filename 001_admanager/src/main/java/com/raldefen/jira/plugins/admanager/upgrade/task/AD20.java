/*
 * Moves the data of an older plugin into the current persistence entities as a one-time plugin
 * upgrade task. upgrade() does nothing when the plugin under AD_INTEGRATION_KEY is absent.
 * Otherwise it creates, for each old configuration, a new Configuration and its FieldAd rows, and
 * stores their ids as the field order. It then copies each Jira user's old attribute values into
 * UserAd and UserAttr rows. Custom field settings and workflow arguments are rewritten only after
 * every configuration exists, because both resolve old connection and field names through
 * getFieldAd against the new rows. Last, it removes the old service, if one is registered, and
 * disables the old plugin.
 */
package com.raldefen.jira.plugins.admanager.upgrade.task;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.service.ServiceManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.workflow.JiraWorkflow;
import com.atlassian.jira.workflow.WorkflowManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.dao.UserFieldDAO;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.customfield.UserAdAttributesCF;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;
import com.raldefen.jira.plugins.admanager.customfield.persistence.dao.CustomFieldConfigurationDAO;
import com.raldefen.jira.plugins.admanager.log.AdLogger;
import com.raldefen.jira.plugins.admanager.log.AdLoggerFactory;
import com.raldefen.jira.plugins.admanager.upgrade.ADUpgradeTask;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.PluginSettingUtil;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdConfiguration;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.AdField;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.dao.UserAttributes;
import com.raldefen.jira.plugins.admanager.upgrade.task.old.service.ADIntegrationDAOService;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;

import jakarta.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@ExportAsService(PluginUpgradeTask.class)
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class AD20 extends ADUpgradeTask {

    /**
     * Records exceptions that are caught and not rethrown, so that service removal and workflow
     * rewriting can go on after a failure.
     */
    private static final AdLogger log = AdLoggerFactory.getLogger(AD20.class);

    /**
     * Key under which the old plugin kept per-custom-field settings; PluginSettingUtil reads them
     * together with a custom field id and a field config id.
     */
    private static final String CFG_PROP_KEY = "ad-integration-userad-attr-cf";
    private static final String AD_INTEGRATION_KEY = "com.raldefen.jira.plugins.ad-integration";

    /**
     * Argument keys read from old post-functions and conditions; the old values are left in place
     * and new id keys are added next to them.
     */
    private static final String CHANGE_ASSIGNEE_CONFNAME = "change_assignee_confname";
    private static final String CHANGE_ASSIGNEE_FIELDNAME = "change_assignee_fieldname";
    private static final String CHANGE_ASSIGNEE_FUNCTION_KEY = "com.raldefen.jira.plugins.admanager.function.ChangeAssigneeToUserFromADFunction";

    private static final String COPY_PROPERTY_CONF_NAME = "copy_property_confname";
    private static final String COPY_PROPERTY_FIELD_NAME = "copy_property_fieldname";
    private static final String COPY_PROPERTY_FUNCTION_KEY = "com.raldefen.jira.plugins.admanager.function.CopyPropertyFromADToCFFunction";

    private static final String ONLY_USER_FROM_AD_CONDITION_KEY = "com.raldefen.jira.plugins.admanager.condition.OnlyUserFromADCondition";

    /**
     * Prefixes of the old "confName rest" setting that select a fixed user or a user custom field,
     * instead of a connection name.
     */
    private static final String CONFNAME_USER = "users-jira";
    private static final String CONFNAME_USER_CF = "user-cf";
    /**
     * Group key of the old list of selected fields for a custom field config.
     */
    private static final String FIELDS_GROUPS_KEY = "fields-groups-key";

    @ComponentImport private final PluginAccessor pluginAccessor;
    @ComponentImport private final ServiceManager serviceManager;
    @ComponentImport private final UserManager userManager;
    @ComponentImport private final CustomFieldManager customFieldManager;
    @ComponentImport private final WorkflowManager workflowManager;

    /**
     * Reads the old plugin's stored configurations, fields, attributes and service name.
     */
    private final ADIntegrationDAOService oldService;
    private final ConfigurationDAO configurationDAO;
    private final CustomFieldConfigurationDAO customFieldConfigurationDAO;
    private final UserDAO userDAO;
    private final UserFieldDAO userFieldDAO;
    private final UserAttributeDAO userAttributeDAO;

    @Override
    public void upgrade() throws Exception {
        Plugin adIntegrationPlugin = pluginAccessor.getPlugin(AD_INTEGRATION_KEY);
        // When the old plugin is not installed, the early return also skips service removal and
        // disabling.
        if(adIntegrationPlugin == null) return;
        List<AdConfiguration> oldConffigurations = oldService.getADConfigurationList();
        // With no old configurations, nothing is migrated, but the old service is still removed
        // and the plugin is still disabled.
        if(oldConffigurations != null && !oldConffigurations.isEmpty()) {
            // Parses the old last-sync text, for example "05-03-2020 14:30:00". Text in another
            // shape throws ParseException, which ends the whole upgrade.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

            // migrate Configurations
            for(AdConfiguration oldConf: oldConffigurations) {
                Configuration newConfig = createConfiguration(oldConf, sdf);
                // Kept so that every UserAd created for this configuration points to it.
                int newConfigId = newConfig.getID();

                // migrate Fields
                List<AdField> oldFields = oldConf.getFields(oldService);
                // A configuration without old fields gets no field order and no user attributes.
                if(oldFields != null && !oldFields.isEmpty()) {
                    List<String> fieldsOrder = new ArrayList<>();
                    for(AdField oldField : oldFields) {
                        FieldAd userField = createFieldAd(newConfig, oldField);
                        // Ids follow the old field order; for example, fields saved as 7, 8 and 9
                        // give "7,8,9".
                        fieldsOrder.add(String.valueOf(userField.getID()));
                    }

                    newConfig.setFieldOrder(String.join(",", fieldsOrder));
                    // Needs a second save because the field order is known only after
                    // createConfiguration has already saved the configuration.
                    configurationDAO.save(newConfig);

                    // migrate UserAttributes
                    for(ApplicationUser au : userManager.getAllApplicationUsers()) {
                        UserAttributes userAttr = oldService.getUserAttributesByLoginAd(oldConf.getName(), au, false);
                        // A null result means the old plugin holds nothing for this user in this
                        // configuration.
                        if(userAttr != null) {
                            Map<String, String> oldUserAttrMap = userAttr.getFields();
                            if(oldUserAttrMap != null && oldUserAttrMap.size() > 0) {

                                // A UserAd is created only for users with at least one old value,
                                // and only after that check.
                                UserAd user = createUserAd(newConfigId, au);

                                for(AdField oldField: oldFields) {
                                    // The new field is found by its AD name in the new
                                    // configuration, while the old value is keyed by the Jira
                                    // field name. A user lacking that key still gets a UserAttr,
                                    // with a null value.
                                    userFieldDAO.findOneByNameInAd(newConfig.getID(), oldField.getAdField()).ifPresent(field -> {
                                        String attrValue = oldUserAttrMap.get(oldField.getJiraField());
                                        createUserAttribute(attrValue, user, field);
                                    });
                                }
                            }
                        }
                    }
                }
            }

            // migrate CustomField
            migrateCF();

            // migrate PostFunctions & Conditions
            migratePostFunctionsAndConditions();
        }

        // Failures while removing the service are only logged, so the old plugin is still disabled
        // afterwards.
        String serviceName = oldService.getServiceName();
        if(serviceName != null) {
            try {
                if (serviceManager.getServiceWithName(serviceName) != null) {
                    serviceManager.removeServiceByName(serviceName);
                }
            } catch (Exception e) {
                log.error("Caught exception:", e);
            }
        }

        // Runs last, after all old data has been read through oldService.
        adIntegrationPlugin.disable();
    }

    /**
     * Copies the connection settings of one old configuration and gives fixed values to the
     * settings the old one lacks. It returns the saved entity so the caller can use its id. A
     * last-sync text of null or "never" becomes a null date.
     */
    private Configuration createConfiguration(AdConfiguration oldConf, SimpleDateFormat sdf) throws ParseException {

        String lastSynchString = oldConf.getLastSynch(oldService);
        Date lastSynchDate = lastSynchString != null && !lastSynchString.equals("never") ? sdf.parse(lastSynchString) : null;

        Configuration newConfig = configurationDAO.create();
        newConfig.setName(oldConf.getName());
        newConfig.setDirectoryId(null);
        newConfig.setUrl(oldConf.getUrl());
        newConfig.setUserDn(oldConf.getUserDn());
        newConfig.setPassword(oldConf.getPassword());
        newConfig.setBaseDn(oldConf.getBaseDn());
        newConfig.setUserSynchLogin(oldConf.getUserSynchLogin());
        // Every migrated configuration gets this same filter, whatever the old one used.
        newConfig.setUserFilter("(&(objectclass=person)(!(cn=cnf:*)))");
        newConfig.setFollowRefferals(oldConf.isFollowRefferals());
        newConfig.setDeleteForInactivePeriod("-1");
        newConfig.setProfileTitle(oldConf.getProfileTitle());
        newConfig.setCronExpression(oldConf.getCronExpression());
        newConfig.setEnabled(true);
        newConfig.setSynchronizeGroup(false);
        newConfig.setGroupAttrName("");
        newConfig.setGroupFilterUnlimited("");
        newConfig.setDebugMode(false);
        newConfig.setDisableOptions(true);
        newConfig.setClearDataDisabledUsers(false);
        newConfig.setLastSynchDate(lastSynchDate);

        return configurationDAO.save(newConfig);
    }

    /**
     * Maps one old field to a new FieldAd of the given configuration. The old flags are strings:
     * sortCF becomes true only for exactly "true". showInHover becomes true unless the old
     * showOnPanel is exactly "false", so null or empty gives true. showOnPanel itself is always
     * false.
     */
    private FieldAd createFieldAd(Configuration newConfig, AdField oldField) {
        FieldAd userField = userFieldDAO.create();
        userField.setConfiguration(newConfig);
        userField.setNameInAd(oldField.getAdField());
        userField.setNameInJira(oldField.getJiraField());
        userField.setDescription(oldField.getDescription());
        userField.setSelectCfId(oldField.getSelectFieldCFid());
        userField.setSortCF(oldField.getSortCF() != null && oldField.getSortCF().equals("true"));
        userField.setShowOnPanel(false);
        userField.setShowInHover(StringUtils.isEmpty(oldField.getShowOnPanel()) || !oldField.getShowOnPanel().equals("false"));
        userField.setSelectedCfContextIds(null);

        // The comparison is case-sensitive, so "TRUE" or a null value gives TEXT; only exactly
        // "true" gives USER.
        boolean oldRefToUser = StringUtils.isNotEmpty(oldField.getReffToUser()) && oldField.getReffToUser().equals("true");
        userField.setFieldType(oldRefToUser ? FieldType.USER : FieldType.TEXT);

        return userFieldDAO.save(userField);
    }

    /**
     * Stores one value of one user for one field.
     */
    private void createUserAttribute(String attrValue, UserAd user, FieldAd field) {
        UserAttr userAttribute = userAttributeDAO.create();
        userAttribute.setField(field);
        userAttribute.setUserAd(user);
        userAttribute.setAttrValue(attrValue);
        userAttributeDAO.save(userAttribute);
    }

    /**
     * Links a Jira user key to the new configuration by id.
     */
    private UserAd createUserAd(int newConfigId, ApplicationUser au) {
        UserAd user = userDAO.create();
        user.setUserKey(au.getKey());
        user.setConfigurationId(newConfigId);
        return userDAO.save(user);
    }

    /**
     * For every custom field of type UserAdAttributesCF and each of its configuration schemes, it
     * decodes the old settings into a field type and a target. The target is a user key, a user
     * custom field or a FieldAd id. It then collects the selected field ids and writes one
     * AdCfConf row.
     */
    private void migrateCF() {
        List<CustomField> cfs = customFieldManager.getCustomFieldObjects();
        if(cfs != null && !cfs.isEmpty()) {
            for (CustomField cf : cfs) {
                if(cf.getCustomFieldType() instanceof UserAdAttributesCF) {

                    List<FieldConfigScheme> fcsList = cf.getConfigurationSchemes();
                    for(FieldConfigScheme fcs : fcsList) {

                        // Each scheme yields a single FieldConfig, and its id keys the old
                        // settings together with the custom field id.
                        FieldConfig f = fcs.getOneAndOnlyConfig();

                        // The old text names which user the field shows: it is empty, "reporter",
                        // "assignee", "currentUser", or "confName rest" split at the first space.
                        String confFieldName = PluginSettingUtil.getGroupName(CFG_PROP_KEY, cf.getIdAsLong(), f.getId(), "");

                        Integer fieldType = null;
                        String userKey = null;
                        Long userCfId = null;
                        Integer fieldId = null;
                        if(confFieldName == null || confFieldName.length() == 0) {
                            // Empty settings are treated the same as "reporter" (type 0).
                            fieldType = 0;
                        } else if(confFieldName.contains(" ")) {

                            // For example, "users-jira user1" gives confName "users-jira" and
                            // fieldName "user1". The leading space is dropped only when something
                            // follows it, so fieldName is never empty.
                            String confName = confFieldName.substring(0, confFieldName.indexOf(" "));
                            String fieldName = confFieldName.substring(confFieldName.indexOf(" "));
                            if(fieldName.length() > 1) {
                                fieldName = fieldName.substring(1);
                            }

                            if(confName.equals(CONFNAME_USER)) {
                                // With type -1, the rest of the text is kept as the user key
                                // itself.
                                fieldType = -1;
                                userKey = fieldName;
                            } else if(confName.equals(CONFNAME_USER_CF)) {
                                CustomField userCF = customFieldManager.getCustomFieldObject(fieldName);
                                // When no custom field matches the text, fieldType and userCfId
                                // both stay null.
                                if(userCF != null) {
                                    fieldType = 3;
                                    userCfId = userCF.getIdAsLong();
                                }
                            } else {
                                // first character tells which user the field refers to
                                String userType = fieldName.substring(0, 1);
                                fieldName = fieldName.substring(1);

                                if(userType.equals("0")) {
                                    fieldType = 4;

                                    FieldAd fieldAd = getFieldAd(confName, fieldName);
                                    // fieldId stays null when the connection or the field does not
                                    // exist in the new data.
                                    fieldId = fieldAd != null ? fieldAd.getID() : null;

                                } else if(userType.equals("1")) {
                                    fieldType = 5;

                                    FieldAd fieldAd = getFieldAd(confName, fieldName);
                                    fieldId = fieldAd != null ? fieldAd.getID() : null;

                                } else if(userType.equals("2")) {
                                    fieldType = 6;

                                    FieldAd fieldAd = getFieldAd(confName, fieldName);
                                    fieldId = fieldAd != null ? fieldAd.getID() : null;

                                }
                            }

                        } else {
                            // Text without a space that matches none of these three names leaves
                            // fieldType null.
                            if(confFieldName.equals("reporter")) {
                                fieldType = 0;
                            } else if(confFieldName.equals("assignee")) {
                                fieldType = 1;
                            } else if(confFieldName.equals("currentUser")) {
                                fieldType = 2;
                            }
                        }


                        // The old list of "confName jiraFieldName" entries can end with marker
                        // entries that carry flags.
                        String[] fieldListTab = PluginSettingUtil.getGroupNames(CFG_PROP_KEY, cf.getIdAsLong(), f.getId(), FIELDS_GROUPS_KEY);
                        boolean showInHover = false;
                        boolean hideLabels = false;
                        boolean showInSD = false;
                        if(fieldListTab != null && fieldListTab.length > 0) {
                            // Markers are stripped from the end in a fixed order: show_in_SD, then
                            // show_in_hover, then hide_labels. For example, [..., hide_labels,
                            // show_in_hover] loses both markers. A marker found out of this order
                            // stays in the list.
                            if(fieldListTab[fieldListTab.length - 1].equals("AD_Configuration_show_in_SD")) {
                                fieldListTab = Arrays.copyOf(fieldListTab, fieldListTab.length - 1);
                                showInSD = true;
                            }
                            // The length check is needed because the previous strip may have
                            // emptied the array.
                            if(fieldListTab.length > 0 && fieldListTab[fieldListTab.length - 1].equals("AD_Configuration_show_in_hover")) {
                                fieldListTab = Arrays.copyOf(fieldListTab, fieldListTab.length - 1);
                                showInHover = true;
                            }
                            if(fieldListTab.length > 0 && fieldListTab[fieldListTab.length - 1].equals("AD_Configuration_hide_labels")) {
                                fieldListTab = Arrays.copyOf(fieldListTab, fieldListTab.length - 1);
                                hideLabels = true;
                            }
                        }
                        List<Integer> fieldIdList = new ArrayList<>();
                        // No selection (null, empty, or an empty first entry) means all fields.
                        // fieldIdList stays empty, so the selected fields are saved as null.
                        if(fieldListTab == null || fieldListTab.length == 0 || fieldListTab[0].equals("")) {
                            // all fields are selected
                            if(showInHover) {
                                // Only when hover is requested, every field of each old
                                // configuration name that exists in the new data gets showInHover
                                // set.
                                List<String> confNameList = oldService.getConfigurationNames();
                                for(String confName : confNameList) {

                                    configurationDAO.getByName(confName) // find by name
                                            .map(Configuration::getFields) // get Fields AO
                                            .map(Arrays::asList) // create list from array of Fields
                                            .orElseGet(Collections::emptyList) // if doesnt exist then create emptyList
                                            .forEach(fieldAd -> { // set show in hover = true
                                                fieldAd.setShowInHover(true);
                                                userFieldDAO.save(fieldAd);
                                            });
                                }
                            }
                        } else {

                            // Each old field whose "confName jiraFieldName" entry is in the
                            // selection is resolved by its AD name to a new FieldAd. Ids follow
                            // the order of configuration names, then the old field order. For
                            // example, the entry "Main mail" matches the old field with Jira name
                            // "mail" in "Main".
                            List<String> confNameList = oldService.getConfigurationNames();
                            for(String confName : confNameList) {
                                List<String> selectedList = Arrays.asList(fieldListTab);
                                List<AdField> sortedList = oldService.getADFieldListbyConfName(confName);
                                if(sortedList == null) continue;

                                for(AdField adfield : sortedList) {
                                    if(selectedList.contains(confName + " " + adfield.getJiraField())) {
                                        FieldAd fieldAd = getFieldAd(confName, adfield.getAdField());
                                        // Fields missing in the new data are skipped and do not
                                        // appear in the id list.
                                        if(fieldAd != null) {
                                            if(showInHover) {
                                                fieldAd.setShowInHover(true);
                                                fieldAd.save();
                                            }
                                            fieldIdList.add(fieldAd.getID());
                                        }
                                    }
                                }
                            }
                        }

                        // Writes one row per custom field and field config, even when fieldType is
                        // still null.
                        createAdCfConf(cf, f, fieldType, userKey, userCfId, fieldId, hideLabels, showInSD, fieldIdList);
                    }
                }
            }
        }
    }

    private void createAdCfConf(CustomField cf, FieldConfig f, Integer fieldType, String userKey, Long userCfId, Integer fieldId, boolean hideLabels, boolean showInSD, List<Integer> fieldIdList) {
        // An empty list is stored as null; otherwise, for example, [12, 15] becomes "12,15".
        String fieldIds = fieldIdList.isEmpty() ? null : getAsStrign(fieldIdList);

        AdCfConf cfConf = customFieldConfigurationDAO.create();
        cfConf.setCfId(cf.getIdAsLong());
        cfConf.setFieldConfigId(f.getId());
        cfConf.setFieldType(fieldType);
        cfConf.setUserCfId(userCfId);
        cfConf.setUserFieldId(fieldId);
        cfConf.setUserKey(userKey);
        cfConf.setSelectedFields(fieldIds);
        cfConf.setHideLabels(hideLabels);
        cfConf.setShowInSd(showInSD);
        cfConf.setPrettyPrint(false);

        customFieldConfigurationDAO.save(cfConf);
    }

    /**
     * Joins the ids in list order, separated by commas.
     */
    private String getAsStrign(List<Integer> fieldIdList) {
        return fieldIdList.stream()
                .map(Object::toString)
                .collect(Collectors.joining(","));
    }

    /**
     * Scans every action of every workflow for post-functions and conditions marked by their
     * "class.name" argument, and adds the id of the new FieldAd resolved from the stored
     * connection and field names. The two kinds are tried in separate blocks per action, so a
     * failure in one is logged and the other still runs. A workflow is saved only when something
     * was added.
     */
    private void migratePostFunctionsAndConditions() {
        Collection<JiraWorkflow> workflows = workflowManager.getWorkflows();
        for (JiraWorkflow workflow : workflows) {
            boolean changed = false;
            Collection<ActionDescriptor> actions = workflow.getAllActions();
            for (ActionDescriptor action : actions) {

                try {
                    Collection<FunctionDescriptor> fdList = workflow.getPostFunctionsForTransition(action);
                    for (FunctionDescriptor fd : fdList) {
                        // The argument map is changed in place; the change takes effect only
                        // through the save at the end.
                        Map args = fd.getArgs();
                        String name = (String) args.get("class.name");
                        if (name != null && name.equals(CHANGE_ASSIGNEE_FUNCTION_KEY)) {
                            String confName = (String) args.get(CHANGE_ASSIGNEE_CONFNAME);
                            String fieldName = (String) args.get(CHANGE_ASSIGNEE_FIELDNAME);

                            FieldAd fieldAd = getFieldAd(confName, fieldName);
                            if (fieldAd != null) {
                                // Written as a string, like the other workflow arguments read
                                // here.
                                args.put("change_assignee_fieldId", Integer.toString(fieldAd.getID()));
                                changed = true;
                            }
                        } else if (name != null && name.equals(COPY_PROPERTY_FUNCTION_KEY)) {
                            String confName = (String) args.get(COPY_PROPERTY_CONF_NAME);
                            String fieldName = (String) args.get(COPY_PROPERTY_FIELD_NAME);

                            FieldAd fieldAd = getFieldAd(confName, fieldName);
                            if (fieldAd != null) {
                                args.put("copy_property_field_id", Integer.toString(fieldAd.getID()));
                                changed = true;
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error("Caught exception:", ex);
                }

                try {
                    RestrictionDescriptor rd = action.getRestriction();
                    if (rd != null) {
                        // This condition keeps its names under the same keys as the
                        // change-assignee function and gets the same new id key.
                        List<ConditionDescriptor> conditions = action.getRestriction().getConditions();
                        if (conditions != null) {
                            for (ConditionDescriptor condition : conditions) {
                                Map args = condition.getArgs();
                                String name = (String) args.get("class.name");
                                if (name != null && name.equals(ONLY_USER_FROM_AD_CONDITION_KEY)) {
                                    String confName = (String) args.get(CHANGE_ASSIGNEE_CONFNAME);
                                    String fieldName = (String) args.get(CHANGE_ASSIGNEE_FIELDNAME);

                                    FieldAd fieldAd = getFieldAd(confName, fieldName);
                                    if (fieldAd != null) {
                                        args.put("change_assignee_fieldId", Integer.toString(fieldAd.getID()));
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error("Caught exception:", ex);
                }
            }
            // Workflows with no resolved field are left unsaved.
            if (changed) {
                workflowManager.saveWorkflowWithoutAudit(workflow);
            }
        }
    }

    /**
     * Returns null when no configuration has the given name or that configuration has no field
     * with the given AD name.
     */
    private FieldAd getFieldAd(String connName, String fieldNameInAd) {
        return configurationDAO
                .getByName(connName)
                .flatMap(conf ->
                        userFieldDAO.findOneByNameInAd(conf.getID(), fieldNameInAd))
                .orElse(null);
    }

    @Override
    public String getShortDescription() {
        return "Upgrade task AD ver 2.0: Upgrade Attributes and Configurations to AO, move Service, disable ad-integration plugin if exist";
    }

}
