/*
 * Checks the plug-in's upgrade tasks as the JiraStandIn host runs them. It covers the order and
 * once-only behaviour driven by the build number stored under BUILD_KEY, and the move of an older
 * plug-in's data out of application properties, user properties, plugin settings and workflows
 * into Active Objects rows. It also covers the later column-by-column migrations. Each test seeds
 * old-format data, sets BUILD_KEY so the wanted tasks count as not yet run, calls runUpgradeTasks,
 * then reads the new rows and workflow descriptors back.
 */
package com.raldefen.jira.plugins.admanager.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.FunctionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.dao.ConfigurationDAO;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.dao.UserAttributeDAO;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.dao.UserDAO;
import com.raldefen.jira.plugins.admanager.customfield.persistence.ao.AdCfConf;
import com.raldefen.jira.plugins.admanager.customfield.persistence.dao.CustomFieldConfigurationDAO;
import com.raldefen.jira.plugins.admanager.function.CopyPropertyFromADToCFFunction;
import com.raldefen.jira.plugins.admanager.function.updatedata.UpdateDataFunction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;

import standin.JiraStandIn;
import standin.data.AppProperties;
import standin.data.Fields;
import standin.data.Seed;
import standin.data.Workflows;
import standin.platform.LdapStandIn;
import standin.platform.PluginAccessorStandIn;

/** The plug-in's upgrade tasks, run by the Jira stand-in as SAL runs them when the plug-in is enabled. */
class UpgradeTasksHostTest extends HostTest {

    /**
     * Plugin settings key holding the last build number whose upgrade task has run; null or a
     * lower number makes the later tasks run.
     */
    private static final String BUILD_KEY = "com.raldefen.jira.plugins.ad-integration-manager:build";
    /**
     * Key of the older plug-in whose data the first task moves and which that task disables.
     */
    private static final String OLD_PLUGIN = "com.raldefen.jira.plugins.ad-integration";
    /**
     * Class names of a legacy workflow function and condition, given only as strings in descriptor
     * args, whose field arguments are migrated.
     */
    private static final String CHANGE_ASSIGNEE_FUNCTION = "com.raldefen.jira.plugins.admanager.function.ChangeAssigneeToUserFromADFunction";
    private static final String CONDITION = "com.raldefen.jira.plugins.admanager.condition.OnlyUserFromADCondition";

    @Test
    void aFreshStartRunsEveryTaskOnceInBuildOrderAndASecondStartRunsNone() throws Exception {
        List<String> ran = new ArrayList<>();
        Logger hostLog = Logger.getLogger(JiraStandIn.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // For a message like Running upgrade task N: ..., word 3 is N: and the colon is
                // stripped, leaving the build number as text.
                if (record.getMessage().startsWith("Running upgrade task ")) {
                    ran.add(record.getMessage().split(" ")[3].replace(":", ""));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler sits on a global logger, so it is removed in finally to keep it out of other
        // tests.
        hostLog.addHandler(handler);
        try {
            jira.close();
            // A home directory not used before holds no build number, so every task runs; the
            // recorded order must equal the declaration order of UpgradeTaskBuildNumber.
            jira = JiraStandIn.start(JiraStandIn.Settings.of(home.resolve("fresh")));
            assertEquals(Arrays.stream(UpgradeTaskBuildNumber.values()).map(task -> String.valueOf(task.getBuildNumber())).toList(), ran);
            // The final build number is now stored under BUILD_KEY.
            assertEquals("2023000010", jira.getPlatform().getPluginSettings().get(BUILD_KEY));

            ran.clear();
            jira.close();
            // Same home again: the stored build number marks every task done, so none run.
            jira = JiraStandIn.start(JiraStandIn.Settings.of(home.resolve("fresh")));
            assertEquals(List.of(), ran);
        } finally {
            hostLog.removeHandler(handler);
        }
    }

    @Test
    void ad20MovesTheOldPluginsDataRemovesItsServiceAndDisablesIt() throws Exception {
        LdapStandIn ldap = jira.getLdap();
        PluginAccessorStandIn plugins = jira.getPlatform().getPluginAccessor();
        // The older plug-in is installed and its service exists, so the task has something to
        // remove and disable.
        plugins.addPlugin(OLD_PLUGIN, "AD integration", "1.9");
        jira.getPlatform().getServiceManager().addService("AD synchronization");
        AppProperties properties = jira.getData().getApplicationProperties();
        // Old configurations live in application properties keyed
        // ad_conf_<property>_<configuration>, with field properties suffixed by _<field>, and the
        // names list is separated by ,,,. Here corp is complete, incomplete lacks most connection
        // properties, and nofields has no field list.
        Map.ofEntries(Map.entry("ad_conf_names", "corp,,,incomplete,,,nofields"), Map.entry("ad_conf_service_name", "AD synchronization"),
                Map.entry("ad_conf_url_corp", ldap.getUrl()), Map.entry("ad_conf_user_dn_corp", ldap.getBindDn()),
                Map.entry("ad_conf_password_corp", ldap.getBindPassword()), Map.entry("ad_conf_base_dn_corp", ldap.getBaseDn()),
                Map.entry("ad_conf_profile_title_corp", "Corporate"), Map.entry("ad_conf_cron_expression_corp", "0 0 2 * * ?"),
                Map.entry("ad_conf_synch_user_login_corp", "uid"), Map.entry("ad_conf_follow_referrals_corp", "true"),
                Map.entry("ad_last_synch_date_corp", "05-03-2019 10:20:30"), Map.entry("ad_conf_field_corp", "f1,f2"),
                Map.entry("ad_conf_field_name_corp_f1", "department"), Map.entry("ad_conf_jira_field_corp_f1", "Department"),
                Map.entry("ad_conf_description_corp_f1", "The department"), Map.entry("ad_conf_reff_to_user_corp_f1", "false"),
                Map.entry("ad_conf_select_cf_id_corp_f1", "10101"), Map.entry("ad_conf_select_sort_corp_f1", "true"),
                Map.entry("ad_conf_show_on_panel_corp_f1", "false"),
                Map.entry("ad_conf_field_name_corp_f2", "manager"), Map.entry("ad_conf_jira_field_corp_f2", "Manager"),
                Map.entry("ad_conf_reff_to_user_corp_f2", "true"), Map.entry("ad_conf_url_incomplete", ldap.getUrl()),
                Map.entry("ad_conf_field_incomplete", "f1"), Map.entry("ad_conf_field_name_incomplete_f1", "department"),
                Map.entry("ad_conf_url_nofields", ldap.getUrl()), Map.entry("ad_conf_user_dn_nofields", ldap.getBindDn()),
                Map.entry("ad_conf_password_nofields", ldap.getBindPassword()), Map.entry("ad_conf_base_dn_nofields", ldap.getBaseDn()),
                Map.entry("ad_conf_profile_title_nofields", "No fields"), Map.entry("ad_conf_synch_user_login_nofields", "uid"))
                .forEach(properties::setText);
        ApplicationUser user = jira.getData().getUsers().getUserByName("user");
        ApplicationUser admin = jira.getData().getUsers().getUserByName("admin");
        // Only user carries the user_is_in_ad marker; admin has a field value but no marker, so
        // admin gets no user row.
        jira.getData().getUsers().getPropertySet(user).setText("user_is_in_ad", "true");
        jira.getData().getUsers().getPropertySet(user).setText("f1_corp", "Sales");
        jira.getData().getUsers().getPropertySet(user).setText("f2_corp", "admin");
        jira.getData().getUsers().getPropertySet(admin).setText("f1_corp", "IT");
        // Custom field 10108, context 10108, points at corp's field department; its list also
        // holds the hide-labels and show-in-hover markers.
        jira.getPlatform().getPluginSettings().put("ad-integration-userad-attr-cf.10108.10108", "corp 0department");
        jira.getPlatform().getPluginSettings().put("ad-integration-userad-attr-cf.10108.10108.fields-groups-key",
                List.of("corp Department", "AD_Configuration_hide_labels", "AD_Configuration_show_in_hover"));
        // a second context: its old field is gone, and only the "show in hover" marker is stored (all fields)
        Fields.CustomFieldImpl adAttributes = (Fields.CustomFieldImpl) jira.getData().getFields().getCustomFieldObject("customfield_10108");
        jira.getData().getFields().addContext(adAttributes, 10109, 10109, "AD attributes of ADM",
                List.of(jira.getData().getIssues().getProjectByKey("ADM").getId()));
        jira.getPlatform().getPluginSettings().put("ad-integration-userad-attr-cf.10108.10109", "corp 1removed");
        jira.getPlatform().getPluginSettings().put("ad-integration-userad-attr-cf.10108.10109.fields-groups-key",
                List.of("AD_Configuration_show_in_hover"));
        // A workflow whose Close transition carries a copy-property function on department and a
        // change-assignee function on manager, both naming the field by its LDAP name.
        Workflows.WorkflowImpl workflow = jira.getData().getWorkflows().addWorkflow(new Seed.Workflow("Old AD workflow",
                List.of(new Seed.Step(1, "Open", "Open"), new Seed.Step(2, "Done", "Done")),
                List.of(new Seed.Action(1, "Create", null, 1, null), new Seed.Action(11, "Close", List.of(1), 2, List.of(
                        new Seed.Function("class", Map.of("class.name", CopyPropertyFromADToCFFunction.class.getName(),
                                "copy_property_confname", "corp", "copy_property_fieldname", "department")),
                        new Seed.Function("class", Map.of("class.name", CHANGE_ASSIGNEE_FUNCTION,
                                "change_assignee_confname", "corp", "change_assignee_fieldname", "manager")))))));
        // The condition is attached to action 11's restriction after the workflow is built, and
        // kept in a local so its arguments can be checked once the migration has rewritten them.
        ConditionDescriptor condition = new ConditionDescriptor();
        condition.setType("class");
        condition.getArgs().putAll(Map.of("class.name", CONDITION, "change_assignee_confname", "corp",
                "change_assignee_fieldname", "department"));
        RestrictionDescriptor restriction = new RestrictionDescriptor();
        restriction.getConditions().add(condition);
        workflow.getAction(11).setRestriction(restriction);

        // A null build number makes every task run, the first data move included.
        jira.getPlatform().getPluginSettings().put(BUILD_KEY, null);
        jira.runUpgradeTasks();

        Configuration conf = bean(ConfigurationDAO.class).getByName("corp").orElseThrow();
        // incomplete lacks required connection data and is not migrated; nofields is migrated with
        // an empty field array.
        assertTrue(bean(ConfigurationDAO.class).getByName("incomplete").isEmpty());
        assertEquals(0, bean(ConfigurationDAO.class).getByName("nofields").orElseThrow().getFields().length);
        // The values carried over from corp, plus the deleteForInactivePeriod -1 and the midnight
        // cron that the migrated row ends up with in place of the old cron.
        assertEquals(List.of(ldap.getUrl(), ldap.getBindDn(), ldap.getBaseDn(), "Corporate", "uid", "-1", "0 0 0 * * ?"),
                List.of(conf.getUrl(), conf.getUserDn(), conf.getBaseDn(), conf.getProfileTitle(), conf.getUserSynchLogin(),
                        conf.getDeleteForInactivePeriod(), conf.getCronExpression()));
        assertTrue(conf.getFollowRefferals() && conf.getEnabled());
        // The old last-sync text is parsed with the dd-MM-yyyy HH:mm:ss pattern, so the test
        // parses the same text the same way.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse("05-03-2019 10:20:30"), conf.getLastSynchDate());
        // Only the encrypted column holds the password, and decrypting it gives back the original
        // bind password.
        assertNull(conf.getPassword());
        assertEquals(ldap.getBindPassword(), bean(EncryptionManager.class).decrypt(conf.getPasswordEncrypted()));

        Map<String, FieldAd> fields = Arrays.stream(conf.getFields()).collect(Collectors.toMap(FieldAd::getNameInAd, Function.identity()));
        FieldAd department = fields.get("department");
        FieldAd manager = fields.get("manager");
        // The field order keeps the old f1,f2 order, written as the new row ids joined by a comma.
        assertEquals(department.getID() + "," + manager.getID(), conf.getFieldOrder());
        // department keeps its description, select field id and sorting, gets TEXT because
        // reff_to_user was false, and gets show in hover from the stored marker; manager becomes
        // USER.
        assertEquals(List.of("Department", "The department", "10101", FieldType.TEXT), List.of(department.getNameInJira(),
                department.getDescription(), department.getSelectCfId(), department.getFieldType()));
        assertTrue(department.getSortCF() && department.getShowInHover() && !department.getShowOnPanel());
        assertEquals(FieldType.USER, manager.getFieldType());
        assertTrue(manager.getShowInHover());

        // The f1_corp and f2_corp user properties become attributes of the migrated fields for
        // user.
        assertEquals(Map.of("department", "Sales", "manager", "admin"),
                bean(UserAttributeDAO.class).findAllByUserAndConnection(user.getKey(), conf.getID()).stream()
                        .collect(Collectors.toMap(attribute -> attribute.getField().getNameInAd(), UserAttr::getAttrValue)));
        assertTrue(bean(UserDAO.class).findByConfigurationAndUser(conf.getID(), admin.getKey()).isEmpty());

        // The context's field and marker list become one row: field type 4, the department field
        // id as both user field and selected fields, hide labels on and showInSd off.
        AdCfConf cfConf = bean(CustomFieldConfigurationDAO.class).getByCfIdAndFieldConfigId(10108L, 10108L).orElseThrow();
        assertEquals(List.of(4, department.getID(), String.valueOf(department.getID())),
                List.of(cfConf.getFieldType(), cfConf.getUserFieldId(), cfConf.getSelectedFields()));
        assertTrue(cfConf.getHideLabels() && !cfConf.getShowInSd());
        // A reference to a field no longer in corp leaves type 5 and no field ids.
        AdCfConf removedField = bean(CustomFieldConfigurationDAO.class).getByCfIdAndFieldConfigId(10108L, 10109L).orElseThrow();
        assertEquals(Arrays.asList(5, null, null), Arrays.asList(removedField.getFieldType(), removedField.getUserFieldId(),
                removedField.getSelectedFields()));

        // Each function and the condition now carry the new id of the field they named by its LDAP
        // name, and the workflow was saved once.
        List<FunctionDescriptor> functions = new ArrayList<>(workflow.getPostFunctionsForTransition(workflow.getAction(11)));
        assertEquals(String.valueOf(department.getID()), functions.get(0).getArgs().get("copy_property_field_id"));
        assertEquals(String.valueOf(manager.getID()), functions.get(1).getArgs().get("change_assignee_fieldId"));
        assertEquals(String.valueOf(department.getID()), condition.getArgs().get("change_assignee_fieldId"));
        assertEquals(1, jira.getData().getWorkflows().getSaveCount("Old AD workflow"));

        // The service is removed, and the older plug-in stays installed but disabled; the build
        // number is the final one.
        assertNull(jira.getPlatform().getServiceManager().getServiceWithName("AD synchronization"));
        assertNotNull(plugins.getPlugin(OLD_PLUGIN));
        assertFalse(plugins.isPluginEnabled(OLD_PLUGIN));
        assertEquals("2023000010", jira.getPlatform().getPluginSettings().get(BUILD_KEY));
    }

    @Test
    void theLaterTasksMoveEachDeprecatedColumnToItsReplacement() throws Exception {
        ActiveObjects ao = bean(ActiveObjects.class);
        LdapStandIn ldap = jira.getLdap();
        String userKey = jira.getData().getUsers().getUserByName("user").getKey();
        // Rows are created through raw columns, including the ones the later tasks retire, as a
        // database from before these tasks would hold them.
        Configuration moved = ao.create(Configuration.class, p("NAME", "old columns"), p("URL", ldap.getUrl()),
                p("USER_DN", ldap.getBindDn()), p("PASSWORD", ldap.getBindPassword()), p("BASE_DN", ldap.getBaseDn()),
                p("USER_SYNCH_LOGIN", "uid"), p("ENABLED", false), p("DELETE_FOR_INACTIVE", true),
                p("GROUP_FILTER", "(objectClass=groupOfNames)"), p("CRON_EXPRESSION", "0 0 3 * * ?"));
        // kept already has DELETE_FOR_INACTIVE_PERIOD, GROUP_FILTER_UNLIMITED and
        // PASSWORD_ENCRYPTED, so those values must stay as they are.
        Configuration kept = ao.create(Configuration.class, p("NAME", "new columns"), p("ENABLED", false),
                p("DELETE_FOR_INACTIVE", true), p("DELETE_FOR_INACTIVE_PERIOD", "30"), p("GROUP_FILTER", "(cn=a*)"),
                p("GROUP_FILTER_UNLIMITED", "(cn=b*)"), p("PASSWORD", "plain"), p("PASSWORD_ENCRYPTED", "kept"));
        // never has deletion off, which becomes period -1.
        Configuration never = ao.create(Configuration.class, p("NAME", "not deleting"), p("ENABLED", false),
                p("DELETE_FOR_INACTIVE", false));
        FieldAd manager = ao.create(FieldAd.class, p("CONFIGURATION_ID", moved), p("NAME_IN_AD", "manager"),
                p("NAME_IN_JIRA", "Boss"), p("REFF_TO_USER", true));
        FieldAd department = ao.create(FieldAd.class, p("CONFIGURATION_ID", moved), p("NAME_IN_AD", "department"),
                p("NAME_IN_JIRA", "Department"));
        // user has only USER_DN; both also has LONG_USER_DN, which must be kept.
        UserAd user = ao.create(UserAd.class, p("USER_KEY", userKey), p("CONFIGURATION_ID", moved.getID()),
                p("USER_DN", "uid=user,ou=people"));
        UserAd both = ao.create(UserAd.class, p("USER_KEY", "admin"), p("CONFIGURATION_ID", moved.getID()),
                p("USER_DN", "uid=old"), p("LONG_USER_DN", "uid=long"));
        // Attribute keys match a field by NAME_IN_AD or by NAME_IN_JIRA; the key nothing matches
        // neither.
        UserAttr byNameInAd = ao.create(UserAttr.class, p("USER_AD_ID", user), p("ATTR_KEY", "department"),
                p("ATTR_VALUE", "Sales Dept"));
        UserAttr byNameInJira = ao.create(UserAttr.class, p("USER_AD_ID", user), p("ATTR_KEY", "Boss"), p("ATTR_VALUE", "admin"));
        UserAttr unknown = ao.create(UserAttr.class, p("USER_AD_ID", user), p("ATTR_KEY", "nothing"), p("ATTR_VALUE", "x"));

        // Stored build 6 makes the host treat earlier tasks as done, so only the later ones run.
        jira.getPlatform().getPluginSettings().put(BUILD_KEY, "6");
        jira.runUpgradeTasks();

        Configuration movedNow = ao.get(Configuration.class, moved.getID());
        // For moved, deletion on without a period becomes 0, GROUP_FILTER is copied into
        // GROUP_FILTER_UNLIMITED, and the cron is replaced by midnight.
        assertEquals(List.of("0", "(objectClass=groupOfNames)", "0 0 0 * * ?"), List.of(movedNow.getDeleteForInactivePeriod(),
                movedNow.getGroupFilterUnlimited(), movedNow.getCronExpression()));
        // The plain password is cleared and stored encrypted; the REST connection test passing
        // shows that the stored value decrypts to a working password.
        assertNull(movedNow.getPassword());
        assertNotEquals(ldap.getBindPassword(), movedNow.getPasswordEncrypted());
        assertTrue(get("/rest/admanager/1.0/connection/" + moved.getID() + "/test", "admin").body().contains("\"success\":true"));
        Configuration keptNow = ao.get(Configuration.class, kept.getID());
        // kept's new-column values are untouched, and only its plain password is cleared.
        assertEquals(List.of("30", "(cn=b*)", "kept"), List.of(keptNow.getDeleteForInactivePeriod(),
                keptNow.getGroupFilterUnlimited(), keptNow.getPasswordEncrypted()));
        assertNull(keptNow.getPassword());
        assertEquals("-1", ao.get(Configuration.class, never.getID()).getDeleteForInactivePeriod());

        // REFF_TO_USER true gives USER, otherwise TEXT.
        assertEquals(FieldType.USER, ao.get(FieldAd.class, manager.getID()).getFieldType());
        assertEquals(FieldType.TEXT, ao.get(FieldAd.class, department.getID()).getFieldType());
        // USER_DN is copied to LONG_USER_DN only where that column is empty.
        assertEquals("uid=user,ou=people", ao.get(UserAd.class, user.getID()).getLongUserDn());
        assertEquals("uid=long", ao.get(UserAd.class, both.getID()).getLongUserDn());
        UserAttr byNameInAdNow = ao.get(UserAttr.class, byNameInAd.getID());
        // The attribute is linked to the matched field and gets a lower-case copy of its value, so
        // Sales Dept becomes sales dept.
        assertEquals(department.getID(), byNameInAdNow.getField().getID());
        assertEquals("sales dept", byNameInAdNow.getLowerCaseAttrValue());
        assertEquals(manager.getID(), ao.get(UserAttr.class, byNameInJira.getID()).getField().getID());
        // No field matched, so the link stays null.
        assertNull(ao.get(UserAttr.class, unknown.getID()).getField());
    }

    @Test
    void updateDataMigrationGivesLegacyCreateUserFunctionsTheCurrentArguments() throws Exception {
        Workflows.WorkflowImpl workflow = jira.getData().getWorkflows().addWorkflow(new Seed.Workflow("Create user workflow",
                List.of(new Seed.Step(1, "Open", "Open"), new Seed.Step(2, "Done", "Done")),
                List.of(new Seed.Action(1, "Create", null, 1, null), new Seed.Action(11, "Create user", List.of(1), 2, List.of(
                        new Seed.Function("class", Map.of("class.name", UpdateDataFunction.class.getName(),
                                "actionName", "create-user-in-ad", "fullNameCfId", "customfield_10100",
                                "mailCfId", "customfield_10101", "userNameCfId", "customfield_10102")))))));

        // The stored build number leaves only the tasks after it to run, and those include the
        // UpdateDataFunction migration.
        jira.getPlatform().getPluginSettings().put(BUILD_KEY, "2018000010");
        jira.runUpgradeTasks();

        Map<?, ?> args = workflow.getPostFunctionsForTransition(workflow.getAction(11)).iterator().next().getArgs();
        // The separate full-name and mail arguments are gone; additionalAttributes now names both
        // custom fields together with the displayName and mail attributes, and the user name keeps
        // its field id and gains userNameField cn.
        assertFalse(args.containsKey("fullNameCfId") || args.containsKey("mailCfId"), args.toString());
        String attributes = (String) args.get("additionalAttributes");
        assertTrue(attributes.contains("customfield_10100") && attributes.contains("displayName")
                && attributes.contains("customfield_10101") && attributes.contains("mail"), attributes);
        assertEquals(List.of("customfield_10102", "cn"), List.of(args.get("userNameCfId"), args.get("userNameField")));
        // The migration saves the workflow exactly once.
        assertEquals(1, jira.getData().getWorkflows().getSaveCount("Create user workflow"));
    }

    /**
     * Shorthand for a DBParam with a raw column name and value.
     */
    private static DBParam p(String column, Object value) {
        return new DBParam(column, value);
    }
}
