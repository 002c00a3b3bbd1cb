/*
 * Exercises the plugin's workflow modules end to end: the post function that copies a synchronized
 * AD attribute into an issue field, the post function that changes AD (create user, group
 * membership, attribute update, disable, enable, unlock), and the only-user-from-AD condition.
 * Each test creates an issue and attaches one module with a submitted form to the transition that
 * the issue's status offers. It runs that transition, removes the module again, and then checks
 * issue fields, comments and directory entries. The connection and field-mapping ids are static
 * and set once before all tests. Every test sets the licence itself, and tests that disable the
 * connection re-enable it in a finally block so later tests still find it enabled.
 */
package com.raldefen.jira.plugins.admanager.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.ResultDescriptor;
import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.data.Comments;
import standin.data.Fields;
import standin.data.Issues;

/** The post functions "copy AD property to a field" and "update data in AD" and the condition "only user from AD". */
class WorkflowHostTest extends HostTest {

    /**
     * Module keys under which the three workflow modules are attached, given stored arguments and
     * rendered.
     */
    private static final String COPY = "copy-property-from-ad-to-cf";
    private static final String UPDATE = "update-data-in-ad";
    private static final String CONDITION = "only-user-from-ad-condition";
    /**
     * Suffix appended to a CN to form the DN of an entry in the directory's users container.
     */
    private static final String USERS_OU = ",OU=Users,DC=example,DC=com";
    /**
     * Ids of the three text fields registered at the end of setup with the numbers 10190 to 10192;
     * the create-user forms read the new name, password and mail from them.
     */
    private static final String NEW_NAME = "customfield_10190";
    private static final String NEW_PASSWORD = "customfield_10191";
    private static final String NEW_MAIL = "customfield_10192";

    /**
     * Ids from the one-time setup; until it runs they hold the int default of zero. The copy
     * forms, the update forms and the condition's "reporter::<id>" value all refer to AD
     * attributes by these mapping ids, not by AD attribute names.
     */
    private static int connection;
    private static int department;
    private static int title;
    private static int manager;

    /** A connection to the LDAP stand-in (department, title, manager) synchronized once; three text fields for new users. */
    @BeforeAll
    static void synchronizeSeedUsers() {
        licensed(true);
        // The bind password is stored encrypted through EncryptionManager. The user filter admits
        // person entries with a login name, and group synchronization is on, so group membership
        // can later be checked through the member attribute.
        Configuration configuration = bean(ConfigurationRepository.class).createConfiguration(Configuration.builder()
                .name("AD").url(jira.getLdap().getUrl()).userDn(jira.getLdap().getBindDn())
                .password(bean(EncryptionManager.class).encrypt(jira.getLdap().getBindPassword()))
                .baseDn(jira.getLdap().getBaseDn()).userLoginField("sAMAccountName")
                .userFilter("(&(objectCategory=person)(sAMAccountName=*))").deleteForInactivePeriod("-1")
                .cronExpression("0 0 0 * * ?").enabled(true).synchronizeGroup(true).groupAttributeName("cn")
                .groupFilter("(objectCategory=group)").groupMemberAttributeName("member").build());
        // Reused as connectionId by update() and as the suffix of the scheduler job id below.
        connection = configuration.getId();
        UserFieldRepository fields = bean(UserFieldRepository.class);
        // Maps three AD attributes for this connection; manager is typed USER, so copying it
        // yields a Jira user (bwayne for ckent) rather than a DN string.
        department = fields.createField(UserField.builder().configurationId(connection).nameInAd("department")
                .nameInJira("Department").fieldType(FieldType.TEXT).build()).getId();
        title = fields.createField(UserField.builder().configurationId(connection).nameInAd("title")
                .nameInJira("Title").fieldType(FieldType.TEXT).build()).getId();
        manager = fields.createField(UserField.builder().configurationId(connection).nameInAd("manager")
                .nameInJira("Manager").fieldType(FieldType.USER).build()).getId();
        // Registering the schedule and then calling runNow with the matching job id performs one
        // synchronization immediately, so every test starts with synchronized users and attribute
        // values.
        bean(SynchronizationManager.class).scheduleSynchronizations(configuration);
        JobRunnerResponse response = jira.getPlatform().getScheduler().runNow(JobId.of("Periodical SyncJob for id=" + connection));
        // The message supplier builds the response text only if the assertion fails.
        assertEquals(JobRunnerResponse.RunOutcome.SUCCESS, response.getRunOutcome(), response::toString);
        Fields customFields = jira.getData().getFields();
        customFields.addField(10190, "New user name", "", Fields.TEXT);
        customFields.addField(10191, "New user password", "", Fields.TEXT);
        customFields.addField(10192, "New user mail", "", Fields.TEXT);
    }

    @Test
    void copyPropertyFillsTextSelectMultiSelectUserMultiUserOrganizationsAndAssignee() throws Exception {
        licensed(true);
        String key = issue("ckent", Map.of("customfield_10104", List.of(user("adoe"))));

        copy(key, department, "customfield_10100", true);
        copy(key, department, "customfield_10101", true);
        copy(key, department, "customfield_10102", true);
        copy(key, manager, "customfield_10103", true);
        // overwrite=false on a multi-user field keeps adoe and adds bwayne, which gives the
        // two-element list checked below.
        copy(key, manager, "customfield_10104", false);
        copy(key, department, "customfield_10107", true);
        copy(key, manager, "assignee", true);

        assertEquals("IT", value(key, "customfield_10100"));
        assertEquals("IT", ((Option) value(key, "customfield_10101")).getValue());
        assertEquals(List.of("IT"), ((List<?>) value(key, "customfield_10102")).stream().map(o -> ((Option) o).getValue()).toList());
        // A second copy of a value for which the multi-select has no matching option leaves the
        // existing IT option in place.
        copy(key, title, "customfield_10102", true);
        assertEquals(List.of("IT"), ((List<?>) value(key, "customfield_10102")).stream().map(o -> ((Option) o).getValue()).toList(),
                "no option named Developer: the options are kept");
        assertEquals(user("bwayne"), value(key, "customfield_10103"));
        assertEquals(List.of(user("adoe"), user("bwayne")), value(key, "customfield_10104"));
        assertEquals("[IT]", value(key, "customfield_10107").toString());
        assertEquals(user("bwayne"), jira.getData().getIssues().getIssueByKey(key).getAssignee());

        // With overwrite=true the same multi-user field is replaced by the manager alone, so adoe
        // is dropped.
        copy(key, manager, "customfield_10104", true);
        assertEquals(List.of(user("bwayne")), value(key, "customfield_10104"));
    }

    @Test
    void copyPropertyCopiesNothingFromADisabledConnection() throws Exception {
        licensed(true);
        String key = issue("ckent", Map.of());
        // While the connection is disabled the transition still succeeds, but the field stays
        // empty; the finally block restores the connection for the other tests.
        bean(ConfigurationRepository.class).disableConfiguration(connection);
        try {
            copy(key, department, "customfield_10100", true);
        } finally {
            bean(ConfigurationRepository.class).enableConfiguration(connection);
        }
        assertNull(value(key, "customfield_10100"));
    }

    @Test
    void createUserFromCustomFieldsAddsTheEntryToTheGroup() throws Exception {
        licensed(true);
        // Reported by admin, so the new user's name, password and mail come from the issue's
        // fields rather than from a directory user.
        String key = issue("admin", Map.of(NEW_NAME, "pparker", NEW_PASSWORD, "Secret-1", NEW_MAIL, "pparker@example.com"));
        String dn = "cn=pparker" + USERS_OU;

        // A value of "-1" in groupNewUserAddToGroup makes the companion groupValue key name the
        // group literally, here Sales. The same "-1" pattern is used in the group and attribute
        // forms below.
        update(key, "create-user-in-ad", "jiraIssue", "userNameCfId", NEW_NAME, "userNameField", "cn",
                "passwordCfId", NEW_PASSWORD, "passwordField", "userPassword", "attributeCfId-1", NEW_MAIL,
                "attributeField-1", "mail", "objClasses", "top,person,organizationalPerson,user",
                "userDNbaseUrl", "OU=Users,DC=example,DC=com", "userDnAttr", "cn", "activateAccount", "true",
                "addNewUserToGroup", "true", "groupNewUserAddToGroup", "-1", "groupValueNewUserAddToGroup", "Sales");

        // One comment holds both results, joined by a newline: creation with the built DN, then
        // the group addition.
        assertEquals("User: pparker has been created in Active Directory AD. User DN: " + dn + ".\n"
                + "User " + dn + " has been added to group Sales in Active Directory AD", lastComment(key).getBody());
        Entry entry = ldap(dn);
        assertEquals("pparker", entry.getAttributeValue("sAMAccountName"));
        assertEquals("pparker@example.com", entry.getAttributeValue("mail"));
        // The expected value after creation with activateAccount=true; the disable test below
        // expects 514 for a disabled account and 512 again after enabling.
        assertEquals("512", entry.getAttributeValue("userAccountControl"));
        assertTrue(members("Sales").contains(dn));
        // Comment mode "jiraIssue" marks the result comment internal through this property;
        // "jiraIssuePortal" below leaves the property unset.
        assertEquals("{\"internal\":true}", lastComment(key).getProperty("sd.public.comment"));
    }

    @Test
    void createUserWhoseNameHasACommaKeepsItInOneDnComponent() throws Exception {
        licensed(true);
        String key = issue("admin", Map.of(NEW_NAME, "Parker, Peter", NEW_PASSWORD, "Secret-1"));

        update(key, "create-user-in-ad", "jiraIssue", "userNameCfId", NEW_NAME, "userNameField", "cn",
                "passwordCfId", NEW_PASSWORD, "passwordField", "userPassword", "objClasses", "top,person,organizationalPerson,user",
                "userDNbaseUrl", "OU=Users,DC=example,DC=com", "userDnAttr", "cn");

        // The comma in the name is escaped inside the DN's first RDN, while the cn attribute keeps
        // the plain comma. The last comment's body is passed as the failure message.
        assertEquals("Parker, Peter", ldap("cn=Parker\\, Peter" + USERS_OU).getAttributeValue("cn"), lastComment(key).getBody());
    }

    @Test
    void createUserWithAnEmptyRequiredFieldCreatesNothing() throws Exception {
        licensed(true);
        // The name field is left empty, so the create fails with a comment naming the missing cn
        // source field and no entry is added.
        String key = issue("admin", Map.of(NEW_PASSWORD, "Secret-1"));

        update(key, "create-user-in-ad", "jiraIssuePortal", "userNameCfId", NEW_NAME, "userNameField", "cn",
                "passwordCfId", NEW_PASSWORD, "passwordField", "userPassword", "objClasses", "top,user",
                "userDNbaseUrl", "OU=Users,DC=example,DC=com", "userDnAttr", "cn");

        assertEquals("Could not create user. Reason: attribute \"cn\" value not found in custom field: " + NEW_NAME,
                lastComment(key).getBody());
        assertNull(lastComment(key).getProperty("sd.public.comment"));

        String noClasses = issue("admin", Map.of(NEW_NAME, "mjane", NEW_PASSWORD, "Secret-1"));
        // Omitting objClasses fails with its own reason, which shows it is checked separately from
        // the name and password fields.
        update(noClasses, "create-user-in-ad", "jiraIssue", "userNameCfId", NEW_NAME, "userNameField", "cn",
                "passwordCfId", NEW_PASSWORD, "passwordField", "userPassword",
                "userDNbaseUrl", "OU=Users,DC=example,DC=com", "userDnAttr", "cn");
        assertEquals("Could not create user. Reason: object classes not set", lastComment(noClasses).getBody());
    }

    @Test
    void addTheReporterToAGroupAndRemoveIt() throws Exception {
        licensed(true);
        String key = issue("adoe", Map.of());
        // Synchronized entries use the uppercase CN= form, so membership checks must compare
        // against this exact string.
        String dn = "CN=Anna Doe" + USERS_OU;

        update(key, "add-user-to-ad-group", "jiraIssuePortal", "userFromAddToGroup", "reporter",
                "groupAddToGroup", "-1", "groupValueAddToGroup", "IT");
        assertTrue(members("IT").contains(dn));
        assertEquals("User adoe(adoe) has been added to group IT in Active Directory AD", lastComment(key).getBody());

        // Comment mode "disabled" writes no result comment, so the issue still has only the one
        // comment from the add.
        update(key, "remove-user-from-ad-group", "disabled", "userFromRemoveFromGroup", "reporter",
                "groupRemoveFromGroup", "-1", "groupValueRemoveFromGroup", "IT");
        assertFalse(members("IT").contains(dn));
        assertEquals(1, comments(key).size());
    }

    @Test
    void updateAnAttributeFromAStaticValueAndFromTextOptionAndUserFields() throws Exception {
        licensed(true);
        // Supplies a text value, a select option and a user, which are the three kinds of source
        // the attribute update reads from a custom field.
        String key = issue("dprince", Map.of("customfield_10100", "Legal", "customfield_10101", option(10101L, "IT"),
                "customfield_10103", user("jsmith")));
        String dn = "CN=Diana Prince" + USERS_OU;

        // attribute "-1" takes the literal attributeName value (Lead); in the later calls
        // attribute names a custom field whose value is written.
        update(key, "update-user-attribute-in-ad", "jiraIssue", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(title), "attribute", "-1", "attributeName", "Lead");
        assertEquals("Lead", ldap(dn).getAttributeValue("title"));
        assertEquals("Property Title has been changed for user: Diana Prince in Active Directory AD", lastComment(key).getBody());

        update(key, "update-user-attribute-in-ad", "jiraIssue", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(department), "attribute", "customfield_10100");
        assertEquals("Legal", ldap(dn).getAttributeValue("department"));
        update(key, "update-user-attribute-in-ad", "jiraIssue", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(title), "attribute", "customfield_10101");
        assertEquals("IT", ldap(dn).getAttributeValue("title"));
        // A user-field source is written as that user's DN, here John Smith's, not as a login
        // name.
        update(key, "update-user-attribute-in-ad", "jiraIssue", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(manager), "attribute", "customfield_10103");
        assertEquals("CN=John Smith" + USERS_OU, ldap(dn).getAttributeValue("manager"));
    }

    @Test
    void updateAnAttributeOfAUserNotInADOrThroughAMissingConnection() throws Exception {
        licensed(true);
        String key = issue("admin", Map.of());

        // admin was not among the synchronized entries, so no DN can be found and only a failure
        // comment results.
        update(key, "update-user-attribute-in-ad", "jiraIssue", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(title), "attribute", "-1", "attributeName", "Lead");
        assertEquals("Could not modify property Title for user Administrator in Active Directory AD. Reason: User DN not found",
                lastComment(key).getBody());

        // An unknown connection id is reported in the comment. An empty id is reported as null in
        // the next call, so an empty value reaches the message as null.
        updateThrough(key, "9999", "add-user-to-ad-group", "userFromAddToGroup", "reporter",
                "groupAddToGroup", "-1", "groupValueAddToGroup", "IT");
        assertEquals("Could not perform operation. Connection with id 9999 does not exist.", lastComment(key).getBody());
        updateThrough(key, "", "remove-user-from-ad-group", "userFromRemoveFromGroup", "reporter",
                "groupRemoveFromGroup", "-1", "groupValueRemoveFromGroup", "IT");
        assertEquals("Could not perform operation. Connection with id null does not exist.", lastComment(key).getBody());
        updateThrough(key, "", "create-user-in-ad", "userNameCfId", NEW_NAME, "passwordCfId", NEW_PASSWORD, "objClasses", "top");
        assertTrue(lastComment(key).getBody().startsWith("Could not create user. Reason: connection not found for id: null, "),
                lastComment(key).getBody());
    }

    @Test
    void disableEnableAndUnlockAnAccount() throws Exception {
        licensed(true);
        String key = issue("jsmith", Map.of());
        String dn = "CN=John Smith" + USERS_OU;

        // operationId 0 disables the account and 1 enables it; both are checked through
        // userAccountControl on the reporter's entry.
        update(key, "lock-unlock-user-in-ad", "jiraIssue", "operationId", "0", "userFieldId", "reporter");
        assertEquals("514", ldap(dn).getAttributeValue("userAccountControl"));
        update(key, "lock-unlock-user-in-ad", "jiraIssue", "operationId", "1", "userFieldId", "reporter");
        assertEquals("512", ldap(dn).getAttributeValue("userAccountControl"));
        assertEquals("Property userAccountControl has been changed for user: John Smith in Active Directory AD",
                lastComment(key).getBody());

        // Writes a nonzero lockoutTime straight to the directory so that the unlock action has a
        // lock to clear; it resets the value to "0".
        jira.getLdap().getServer().modify(dn, new Modification(ModificationType.REPLACE, "lockoutTime", "133500000000000000"));
        update(key, "unlock-user-in-ad", "jiraIssue", "lockedUserFieldId", "reporter");
        assertEquals("0", ldap(dn).getAttributeValue("lockoutTime"));

        // The same disable request with the assignee as the user source yields the
        // invalid-parameters comment.
        update(key, "lock-unlock-user-in-ad", "jiraIssue", "operationId", "0", "userFieldId", "assignee");
        assertEquals("Could not disable user. Parameters or configuration invalid.", lastComment(key).getBody());
    }

    @Test
    void onlyTheReportersManagerPassesAndWithEmptyManagerAllowedAReporterWithoutOne() throws Exception {
        licensed(true);
        // ckent has bwayne as manager, and bwayne himself has none. The condition value pairs a
        // user source with a mapping id, separated by "::".
        String managed = issue("ckent", Map.of());
        String unmanaged = issue("bwayne", Map.of());
        String userFrom = "reporter::" + manager;

        assertFalse(transition(CONDITION, managed, "jsmith", form("userFrom", userFrom)));
        assertTrue(transition(CONDITION, managed, "bwayne", form("userFrom", userFrom)));
        // Without emptyManager, a reporter with no manager blocks everyone. With emptyManager=true
        // anyone passes, but only when the manager is unset, as the next line shows.
        assertFalse(transition(CONDITION, unmanaged, "jsmith", form("userFrom", userFrom)));
        assertTrue(transition(CONDITION, unmanaged, "jsmith", form("userFrom", userFrom, "emptyManager", "true")));
        assertFalse(transition(CONDITION, managed, "jsmith", form("userFrom", userFrom, "emptyManager", "true")));

        bean(ConfigurationRepository.class).disableConfiguration(connection);
        try {
            // With the connection disabled even the actual manager is refused; the finally block
            // re-enables it.
            assertFalse(transition(CONDITION, managed, "bwayne", form("userFrom", userFrom)));
        } finally {
            bean(ConfigurationRepository.class).enableConfiguration(connection);
        }
        // A userFrom value without the "::<id>" part stores neither the user_from nor the
        // change_assignee_fieldId argument.
        Map<String, String> withoutField = jira.getModules().descriptorParams(CONDITION, form("userFrom", "reporter"));
        assertFalse(withoutField.containsKey("user_from") || withoutField.containsKey("change_assignee_fieldId"), withoutField::toString);
    }

    @Test
    void withoutALicenceTheFunctionsChangeNothingAndTheConditionDoesNotRestrict() throws Exception {
        // Licence off: the copy and the group update change nothing, the condition lets a
        // non-manager through, and the only effect is a licence error comment.
        licensed(false);
        String key = issue("ckent", Map.of());

        copy(key, department, "customfield_10100", true);
        update(key, "add-user-to-ad-group", "jiraIssue", "userFromAddToGroup", "reporter",
                "groupAddToGroup", "-1", "groupValueAddToGroup", "Sales");
        assertTrue(transition(CONDITION, key, "jsmith", form("userFrom", "reporter::" + manager)));

        assertNull(value(key, "customfield_10100"));
        assertFalse(members("Sales").contains("CN=Clark Kent" + USERS_OU));
        assertEquals("Could not perform operation. Invalid Active Directory Attributes Sync license.", lastComment(key).getBody());
    }

    @Test
    void inputEditAndViewTemplatesRenderTheSavedValues() {
        // descriptorParams turns the submitted form into the stored arguments that the edit and
        // view templates receive.
        Map<String, String> copyArgs = jira.getModules().descriptorParams(COPY, form("fieldIdVal", String.valueOf(department),
                "userFromVal", "reporter", "copyToCfVal", "customfield_10101", "overwriteExistingVal", "true"));
        assertTrue(render(COPY, "input-parameters", Map.of()).contains("Department (department)"));
        assertTrue(render(COPY, "edit-parameters", copyArgs).contains("<option value=\"customfield_10101\" selected=\"selected\">"));
        assertEquals("Copy the AD attribute <b>Department</b> (AD) of <b>Reporter</b>\nto <b>Department select</b>, overwriting its value.",
                render(COPY, "view", copyArgs).trim());

        Map<String, String> conditionArgs = jira.getModules().descriptorParams(CONDITION,
                form("userFrom", "reporter::" + manager, "emptyManager", "true"));
        // The input template lists each user source combined with each mapping id as "source::id"
        // option values.
        assertTrue(render(CONDITION, "input-parameters", Map.of()).contains("value=\"reporter::" + manager + "\""));
        assertTrue(render(CONDITION, "edit-parameters", conditionArgs).contains("checked=\"checked\""));
        assertEquals("Only the user in the AD attribute <b>Manager</b> (AD) of <b>the reporter</b> can execute this transition, "
                + "or anyone when it is not set.", render(CONDITION, "view", conditionArgs).trim());

        Map<String, String> updateArgs = jira.getModules().descriptorParams(UPDATE, updateForm(String.valueOf(connection),
                "update-user-attribute-in-ad", "jiraIssuePortal", "updateUserFromSelect", "reporter",
                "fieldId", String.valueOf(title), "attribute", "-1", "attributeName", "Lead"));
        String input = render(UPDATE, "input-parameters", Map.of());
        // The update module's input template must contain the controls of every action, which are
        // checked here by their form names.
        for (String field : List.of("userNameCfId", "userFromAddToGroup", "updateUserFromSelect", "operationId",
                "userFromRemoveFromGroup", "lockedUserFieldId")) {
            assertTrue(input.contains("name=\"" + field + "\""), field);
        }
        String edit = render(UPDATE, "edit-parameters", updateArgs);
        assertTrue(edit.contains("value=\"Lead\"") && edit.contains("<option value=\"jiraIssuePortal\" selected=\"selected\">")
                && edit.contains("<option value=\"" + title + "\" selected=\"selected\">Title (title)</option>"), edit);
        String view = render(UPDATE, "view", updateArgs);
        assertTrue(view.contains("set the AD attribute <b>Title</b> of <b>Reporter</b>\nto <b>Lead</b>."), view);
    }

    // ---- helpers ----

    /** Adds the module with the form to the transition offered in the issue's status, transitions as the user, removes it. */
    private static boolean transition(String module, String key, String user, Map<String, Object> form) throws Exception {
        // Picks the action that this status offers. Each successful call moves the issue to a new
        // status, so repeated calls on one issue take successive actions.
        String status = jira.getData().getIssues().getIssueByKey(key).getStatus();
        String action = switch (status) {
            case "Open" -> "Start Progress";
            case "In Progress" -> "Done";
            default -> "Reopen";
        };
        // The workflow is shared by every test, so the added descriptor is detached in the finally
        // block even when the transition throws. A condition hangs under a restriction and a post
        // function under a result, so the removal branches on the type.
        AbstractDescriptor added = jira.getModules().addToTransition(module, "ADM workflow", action, form);
        try {
            // Returns whether the transition ran; a condition that refuses the user makes it
            // false.
            return jira.getModules().transitionIssue(user(user), key, action);
        } finally {
            if (added instanceof ConditionDescriptor) {
                ((RestrictionDescriptor) added.getParent()).getConditions().remove(added);
            } else {
                ((ResultDescriptor) added.getParent()).getPostFunctions().remove(added);
            }
        }
    }

    private static void copy(String key, int fieldId, String target, boolean overwrite) throws Exception {
        // Asserts the transition passed, so a copy that fails to change the field still counts as
        // run, as the disabled-connection test relies on. The user source is always the reporter.
        assertTrue(transition(COPY, key, "admin", form("fieldIdVal", String.valueOf(fieldId), "userFromVal", "reporter",
                "copyToCfVal", target, "overwriteExistingVal", String.valueOf(overwrite))));
    }

    private static void update(String key, String action, String comment, String... actionForm) throws Exception {
        // Uses the connection created in setup; updateThrough instead takes an explicit, possibly
        // unknown or empty, connection id.
        assertTrue(transition(UPDATE, key, "admin", updateForm(String.valueOf(connection), action, comment, actionForm)));
    }

    private static void updateThrough(String key, String connectionId, String action, String... actionForm) throws Exception {
        assertTrue(transition(UPDATE, key, "admin", updateForm(connectionId, action, "jiraIssue", actionForm)));
    }

    private static Map<String, Object> updateForm(String connectionId, String action, String comment, String... actionForm) {
        // The action's own pairs go in first and the three fixed keys are put afterwards, so on a
        // repeated key the fixed value wins.
        Map<String, Object> form = form(actionForm);
        form.putAll(form("actionName", action, "connectionId", connectionId, "addResultComment", comment));
        return form;
    }

    /** A submitted form: name, value pairs, each value a String[] as Jira hands them over. */
    private static Map<String, Object> form(String... pairs) {
        Map<String, Object> form = new HashMap<>();
        // Expects an even number of arguments; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name. A repeated name keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            form.put(pairs[i], new String[] {pairs[i + 1]});
        }
        return form;
    }

    private static String render(String module, String resource, Map<String, String> args) {
        return jira.getModules().renderWorkflowModule(module, resource, args);
    }

    /** A new ADM issue reported by the user, with the custom field values. */
    private static String issue(String reporter, Map<String, Object> values) {
        Issues issues = jira.getData().getIssues();
        // Values are set on the created issue and then stored as admin with DO_NOT_DISPATCH, so no
        // issue event is fired for this setup.
        Issues.IssueImpl issue = issues.createIssue("ADM", "Task", "Workflow test", user(reporter));
        values.forEach((id, value) -> issue.setCustomFieldValue(field(id), value));
        issues.updateIssue(user("admin"), issue, EventDispatchOption.DO_NOT_DISPATCH, false);
        return issue.getKey();
    }

    private static Object value(String key, String customFieldId) {
        return jira.getData().getIssues().getIssueByKey(key).getCustomFieldValue(field(customFieldId));
    }

    private static CustomField field(String id) {
        return jira.getData().getFields().getCustomFieldObject(id);
    }

    private static Option option(long configId, String value) {
        Fields fields = jira.getData().getFields();
        // Looks up the option by value within the given field configuration; orElseThrow fails the
        // test if no option has that value.
        return fields.getOptions(fields.getFieldConfig(configId)).stream().filter(o -> o.getValue().equals(value))
                .findFirst().orElseThrow();
    }

    private static ApplicationUser user(String name) {
        return jira.getData().getUsers().getUserByName(name);
    }

    private static List<Comments.CommentImpl> comments(String key) {
        return jira.getData().getComments().getComments(jira.getData().getIssues().getIssueByKey(key));
    }

    private static Comments.CommentImpl lastComment(String key) {
        List<Comments.CommentImpl> comments = comments(key);
        // Fails with an index exception when the issue has no comments.
        return comments.get(comments.size() - 1);
    }

    private static Entry ldap(String dn) throws Exception {
        return jira.getLdap().getServer().getEntry(dn);
    }

    private static Set<String> members(String group) throws Exception {
        // getAttributeValues gives null when the group has no member attribute, which is mapped to
        // an empty set so that contains is simply false.
        String[] members = ldap("CN=" + group + ",OU=Groups,DC=example,DC=com").getAttributeValues("member");
        return members == null ? Set.of() : Arrays.stream(members).collect(Collectors.toSet());
    }
}
