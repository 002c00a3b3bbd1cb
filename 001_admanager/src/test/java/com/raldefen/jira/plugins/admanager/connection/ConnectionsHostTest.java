/*
 * Exercises connection administration through the plug-in's admin pages and REST resources,
 * against the LDAP server that the Jira host exposes. Most tests first post the add-connection
 * form through addConnection, which reads the new id from the redirect with savedId. They then
 * drive further forms or REST calls, and check the result both in the HTTP answer and in the
 * repositories obtained through bean. The host and its data are shared by every test in the class,
 * so each test works on connections under its own name, and section cuts one connection's block
 * out of the list page so that other tests' connections do not affect the checks. addUserField
 * posts the field form and then looks the stored field up by its AD name to get its id.
 */
package com.raldefen.jira.plugins.admanager.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.GroupRepository;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.entity.Group;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.UserRepository;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.entity.User;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.ao.VisibilityGroup;
import com.raldefen.jira.plugins.admanager.connection.user.visibility.persistence.repository.VisibilityGroupRepository;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Connections administration (pages and REST) in the Jira stand-in, against the LDAP stand-in. */
class ConnectionsHostTest extends HostTest {

    /**
     * Webwork pages live under ADMIN; REST resources live under the REST root.
     */
    private static final String ADMIN = "/secure/admin/";
    private static final String REST = "/rest/admanager/1.0";

    @Test
    void addedConnectionIsListedWithItsPredefinedFieldsAndImportFillsItFromTheCrowdDirectory() throws Exception {
        // The two-argument addConnection also selects the predefined user and group fields that
        // the checks below expect.
        int id = addConnection("Listed", "DC=example,DC=com");
        String page = get(ADMIN + "ADIntegrationConfiguration.jspa?configurationId=" + id, "admin").body();
        String connection = section(page, id);
        // "(enabled)" follows the name because the add form was posted with enabled=on.
        assertTrue(connection.contains("<h2>Listed (enabled)</h2>"), connection);
        // The predefined fields show on the connection's page with their AD and Jira names, and
        // manager appears with type USER.
        assertTrue(connection.contains("<td>department</td>") && connection.contains("<td>Department</td>"), connection);
        assertTrue(connection.contains("<td>manager</td>") && connection.contains("<td>USER</td>"), connection);
        assertTrue(connection.contains("<td>managedBy</td>") && connection.contains("<td>mail</td>"), connection);

        // Captures the value of the first real option of the importUserDirectory select, skipping
        // the empty placeholder option before it.
        Matcher directory = Pattern.compile("name=\"importUserDirectory\">\\s*<option value=\"\">[^<]*</option>\\s*<option value=\"(\\d+)\"")
                .matcher(get(ADMIN + "ADAddConfiguration.jspa", "admin").body());
        assertTrue(directory.find());
        // The import posts only a directory, enabled and one predefined field; the name, URL and
        // bind DN checked below are filled in from that directory.
        int imported = savedId(call("POST", ADMIN + "ADAddConfiguration!save.jspa", "admin",
                "importUserDirectory=" + directory.group(1) + "&enabled=on&selectedField=11"));
        Configuration conf = bean(ConfigurationRepository.class).getConfiguration(imported).orElseThrow();
        assertEquals("Active Directory server", conf.getName());
        assertEquals(jira.getLdap().getUrl(), conf.getUrl());
        assertEquals("CN=svc-jira,OU=Users,DC=example,DC=com", conf.getUserDn());
        assertTrue(conf.isSynchronizeGroup());
        // The REST test of the imported connection succeeds, so the settings taken from the
        // directory reach the LDAP server.
        assertEquals("{\"message\":null,\"success\":true}", get(REST + "/connection/" + imported + "/test", "admin").body());
    }

    @Test
    void editSavesAValidFormAndShowsErrorsOfAnInvalidOneWithoutSaving() throws Exception {
        int id = addConnection("Edited", "DC=example,DC=com");
        // The base edit form leaves out name, cronExpression and password, which each post below
        // appends. runPeriodically=on is present, so the cron expression is validated.
        String form = "configurationId=" + id + "&url=" + enc(jira.getLdap().getUrl()) + "&userDn=" + enc(jira.getLdap().getBindDn())
                + "&baseDn=" + enc("DC=example,DC=com") + "&userSynchLogin=sAMAccountName&userFilter=" + enc("(objectClass=user)")
                + "&profileTitle=AD&deleteForInactivePeriod=-1&runPeriodically=on&enabled=on";

        // An invalid form answers 200 and lists each error as "field: message".
        HttpResponse<String> badCron = call("POST", ADMIN + "ADEditConfiguration!save.jspa", "admin", form + "&name=Renamed&cronExpression=" + enc("every day"));
        assertEquals(200, badCron.statusCode());
        assertTrue(badCron.body().contains("<li>cronExpression: Invalid cron expression.</li>"), badCron.body());
        HttpResponse<String> blankName = call("POST", ADMIN + "ADEditConfiguration!save.jspa", "admin", form + "&name=&cronExpression=" + enc("0 0 1 * * ?"));
        assertTrue(blankName.body().contains("<li>name: You must specify name of configuration.</li>"), blankName.body());
        // Neither invalid post was saved: the name and the cron expression are still those that
        // addConnection stored.
        Configuration unchanged = bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow();
        assertEquals("Edited", unchanged.getName());
        assertEquals("0 0 0 * * ?", unchanged.getCronExpression());

        // a blank password keeps the stored one; a picture attribute without "Import avatars" is not kept
        assertEquals(id, savedId(call("POST", ADMIN + "ADEditConfiguration!save.jspa", "admin", form + "&name=Renamed&cronExpression="
                + enc("0 0 1 * * ?") + "&password=&avatarField=thumbnailPhoto")));
        Configuration saved = bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow();
        assertEquals("Renamed", saved.getName());
        assertEquals("0 0 1 * * ?", saved.getCronExpression());
        assertEquals("AD", saved.getProfileTitle());
        assertNull(saved.getAvatarField());
        assertEquals("{\"message\":null,\"success\":true}", get(REST + "/connection/" + id + "/test", "admin").body(), "password kept");
    }

    @Test
    void duplicateCopiesTheConnectionWithItsFieldsUnderTheNewName() throws Exception {
        int id = addConnection("Original", "DC=example,DC=com");
        // A blank copy name shows the error on the form instead of redirecting.
        HttpResponse<String> noName = call("POST", ADMIN + "ADDuplicateConfiguration!duplicate.jspa", "admin", "configurationId=" + id + "&configurationName=");
        assertTrue(noName.body().contains("You must specify connection name."), noName.body());

        // savedId reads the copy's id from the redirect, and that id differs from the original's.
        int copy = savedId(call("POST", ADMIN + "ADDuplicateConfiguration!duplicate.jspa", "admin", "configurationId=" + id + "&configurationName=Copy"));
        assertEquals("Copy", bean(ConfigurationRepository.class).getConfiguration(copy).orElseThrow().getName());
        // The copy carries the same user field AD names; the four group fields match the four
        // selectedGroupsField values posted by addConnection.
        assertEquals(nameInAd(id), nameInAd(copy));
        assertEquals(4, bean(GroupFieldRepository.class).getFieldsForConfiguration(copy).size());
    }

    @Test
    void disableEnableAndDeleteAConnectionWhoseFieldHasVisibilityGroups() throws Exception {
        int id = addConnection("Switched", "DC=example,DC=com");
        ConfigurationRepository configurations = bean(ConfigurationRepository.class);
        // Disable is a GET that redirects, shown by 302.
        assertEquals(302, get(ADMIN + "ADIntegrationConfiguration!disable.jspa?configurationId=" + id, "admin").statusCode());
        assertFalse(configurations.getConfiguration(id).orElseThrow().isEnabled());
        assertTrue(section(get(ADMIN + "ADIntegrationConfiguration.jspa", "admin").body(), id).contains("<h2>Switched (disabled)</h2>"));
        get(ADMIN + "ADIntegrationConfiguration!enable.jspa?configurationId=" + id, "admin");
        assertTrue(configurations.getConfiguration(id).orElseThrow().isEnabled());

        // The field gets a visibility group before the connection is deleted, so deletion must
        // also remove the field and its visibility-group rows, which 385 and 386 check.
        int fieldId = addUserField(id, "mail", "Mail", "TEXT", "jira-administrators");
        get(ADMIN + "ADIntegrationConfiguration!deleteConfiguration.jspa?configurationId=" + id, "admin");
        assertFalse(configurations.doesConfigurationExist(id));
        assertTrue(bean(UserFieldRepository.class).getAll(id).isEmpty());
        assertTrue(bean(VisibilityGroupRepository.class).getVisibilityGroups(fieldId).isEmpty());
        // The name is gone from the whole list page, not just from one section.
        assertFalse(get(ADMIN + "ADIntegrationConfiguration.jspa", "admin").body().contains("Switched"));
    }

    @Test
    void userFieldsWithVisibilityGroupsAreAddedEditedAndDeleted() throws Exception {
        // An empty predefined-field string adds the connection without fields, so nameInAd lists
        // only the fields this test adds.
        int id = addConnection("Fields", "DC=example,DC=com", "");
        // The groups argument is appended raw after "visibilityGroups=", so this value posts two
        // groups: jira-administrators and Sales.
        int department = addUserField(id, "department", "Dept", "TEXT", "jira-administrators&visibilityGroups=Sales");
        int manager = addUserField(id, "manager", "Boss", "USER", "Managers");
        // A blank AD name is refused; the list at 397 shows that nothing was stored for it.
        HttpResponse<String> blank = call("POST", ADMIN + "ADAddField!save.jspa", "admin", "configurationId=" + id + "&ldapFieldName=&jiraFieldName=X&ldapFieldType=TEXT");
        assertTrue(blank.body().contains("You must specify a name of field in active directory."), blank.body());
        assertEquals(List.of("department", "manager"), nameInAd(id));
        assertEquals(Set.of("jira-administrators", "Sales"), groups(department));
        // The field type is stored as an enum, compared here by its name.
        assertEquals("USER", bean(UserFieldRepository.class).getField(manager).orElseThrow().getFieldType().name());

        // Passing fieldId opens the form for the existing field, filled with its stored values and
        // groups.
        String editForm = get(ADMIN + "ADAddField.jspa?configurationId=" + id + "&fieldId=" + department, "admin").body();
        assertTrue(editForm.contains("value=\"Dept\"") && editForm.contains("name=\"visibilityGroups\" value=\"Sales\""), editForm);
        // Posting with fieldId updates the field in place; only Sales is sent, so the group set is
        // replaced rather than merged, as 408 checks.
        call("POST", ADMIN + "ADAddField!save.jspa", "admin", "configurationId=" + id + "&fieldId=" + department
                + "&ldapFieldName=department&jiraFieldName=Department&ldapFieldType=TEXT&showInUserHover=on&visibilityGroups=Sales");
        UserField edited = bean(UserFieldRepository.class).getField(department).orElseThrow();
        assertEquals("Department", edited.getNameInJira());
        assertTrue(edited.isShowOnHover());
        assertEquals(Set.of("Sales"), groups(department));

        // deleteField redirects, and 412 shows that the deleted field's visibility groups were
        // removed with it.
        assertEquals(302, get(ADMIN + "ADIntegrationConfiguration!deleteField.jspa?configurationId=" + id + "&fieldId=" + department, "admin").statusCode());
        assertEquals(List.of("manager"), nameInAd(id));
        assertTrue(groups(department).isEmpty());
    }

    @Test
    void groupFieldIsAddedAndDeleted() throws Exception {
        int id = addConnection("Groups", "DC=example,DC=com", "");
        // userReference=on is stored as a group field that contains a user, checked at 421.
        call("POST", ADMIN + "ADAddGroupsField!save.jspa", "admin", "configurationId=" + id + "&ldapFieldName=managedBy&jiraFieldName=Owner&userReference=on");
        List<GroupField> fields = bean(GroupFieldRepository.class).getFieldsForConfiguration(id);
        assertEquals(1, fields.size());
        assertTrue(fields.get(0).containsUser());
        assertTrue(section(get(ADMIN + "ADIntegrationConfiguration.jspa", "admin").body(), id).contains("<td>Owner</td>"));

        get(ADMIN + "ADIntegrationConfiguration!deleteGroupsField.jspa?configurationId=" + id + "&fieldId=" + fields.get(0).getId(), "admin");
        assertTrue(bean(GroupFieldRepository.class).getFieldsForConfiguration(id).isEmpty());
    }

    @Test
    void fieldMappingsAreEditedOverRest() throws Exception {
        int id = addConnection("Rest", "DC=example,DC=com", "");
        int fieldId = addUserField(id, "department", "Dept", "TEXT", "");
        String field = REST + "/user/field/" + fieldId;
        // Each property is set by its own PUT, with the new value in the query string; the body is
        // "{}" or none, and the fieldType call shows that no body is needed.
        assertEquals(200, call("PUT", field + "/nameInJira?value=Division", "admin", "{}").statusCode());
        assertEquals(200, call("PUT", field + "/fieldType?value=USER", "admin", null).statusCode());
        assertEquals(200, call("PUT", field + "/showOnHover?value=true", "admin", "{}").statusCode());
        assertEquals(200, call("PUT", field + "/showInProfile?value=false", "admin", "{}").statusCode());
        // Visibility groups take a JSON array body instead of a query value.
        assertEquals(200, call("PUT", field + "/visibility/groups", "admin", "[\"Sales\",\"Managers\"]").statusCode());
        UserField stored = bean(UserFieldRepository.class).getField(fieldId).orElseThrow();
        assertEquals("Division", stored.getNameInJira());
        assertEquals("USER", stored.getFieldType().name());
        assertTrue(stored.isShowOnHover());
        // showInProfile=false is stored as the field's showOnPanel flag.
        assertFalse(stored.isShowOnPanel());
        // The GET answers a JSON array of names; removing brackets and quotes and splitting on
        // commas gives the names, compared as a set because their order is not fixed.
        assertEquals(Set.of("Sales", "Managers"), Set.of(get(field + "/visibility/groups", "admin").body()
                .replaceAll("[\\[\\]\"]", "").split(",")));

        // The check reports the field as invalid until the connection has a last synchronization
        // date, which 448 sets directly in the repository.
        assertEquals("{\"valid\":false,\"errorMessage\":\"Fields haven't been synchronized.\"}",
                call("POST", field + "/configuration/check", "admin", "{}").body());
        bean(ConfigurationRepository.class).updateLastSynchronizationDate(id, new Date());
        assertTrue(call("POST", field + "/configuration/check", "admin", "{}").body().contains("\"valid\":true"));

        call("POST", ADMIN + "ADAddGroupsField!save.jspa", "admin", "configurationId=" + id + "&ldapFieldName=mail&jiraFieldName=Mail");
        int groupFieldId = bean(GroupFieldRepository.class).getFieldsForConfiguration(id).get(0).getId();
        // The group-field rename without a value parameter answers 400; with one, it answers 200
        // and stores the new name.
        assertEquals(400, call("PUT", REST + "/group/field/" + groupFieldId + "/nameInJira", "admin", "{}").statusCode());
        assertEquals(200, call("PUT", REST + "/group/field/" + groupFieldId + "/nameInJira?value=E-mail", "admin", "{}").statusCode());
        assertEquals("E-mail", bean(GroupFieldRepository.class).getField(groupFieldId).orElseThrow().getNameInJira());
    }

    @Test
    void connectionTestSucceedsFailsOnAMissingBaseDnAndAnswers404ForAnUnknownId() throws Exception {
        // A connection whose base DN exists passes. For a base DN missing from LDAP, the message
        // lists the failing DN.
        assertEquals("{\"message\":null,\"success\":true}", get(REST + "/connection/" + addConnection("Good", "DC=example,DC=com") + "/test", "admin").body());
        assertEquals("{\"message\":\"Tests failed for DNs: OU=Nowhere,DC=example,DC=com\",\"success\":false}",
                get(REST + "/connection/" + addConnection("Bad", "OU=Nowhere,DC=example,DC=com") + "/test", "admin").body());
        // An unknown connection id answers 404 rather than a failed test result.
        assertEquals(404, get(REST + "/connection/9999/test", "admin").statusCode());
    }

    @Test
    void userTestAnswersTheSynchronizedDnAndTheLdapAttributes() throws Exception {
        int id = addConnection("UserTest", "DC=example,DC=com", "");
        String dn = "CN=John Smith,OU=Users,DC=example,DC=com";
        // A synchronized user record is stored directly, so the test can answer with its DN
        // without running a synchronization.
        bean(UserRepository.class).createUser(User.builder().configurationId(id).userKey("jsmith").userDn(dn).build());

        // All arguments go in the query string, and the POST has no body.
        String body = call("POST", REST + "/user/test?userName=jsmith&testConfId=" + id + "&testUserDn=" + enc(dn), "admin", null).body();
        // The answer pairs the stored record for the connection with the live LDAP lookup of the
        // same DN.
        assertTrue(body.contains("\"connections\":[{\"id\":" + id + ",\"user\":{\"userDn\":\"" + dn + "\""), body);
        assertTrue(body.contains("\"ldapResult\":{\"userDn\":\"" + dn + "\""), body);
        // LDAP attributes come back as "name: value" lines, and the newlines appear JSON-escaped.
        assertTrue(body.contains("sAMAccountName: jsmith\\n") && body.contains("department: Sales\\n"), body);
    }

    @Test
    void deletingDataRemovesTheSynchronizedUsersAndGroupsOnly() throws Exception {
        int id = addConnection("Data", "DC=example,DC=com", "");
        bean(UserRepository.class).createUser(User.builder().configurationId(id).userKey("adoe").userDn("CN=Alice Doe,OU=Users,DC=example,DC=com").build());
        bean(GroupRepository.class).createOrUpdateGroup(Group.builder().configurationId(id).groupName("Sales").groupDn("CN=Sales,OU=Groups,DC=example,DC=com").build());
        addUserField(id, "mail", "Mail", "TEXT", "");

        // Deleting the data removes the stored users and groups, but 488 and 489 show that the
        // field mappings and the connection itself stay.
        assertEquals(200, call("DELETE", REST + "/connection/" + id + "/data", "admin", null).statusCode());
        assertTrue(bean(UserRepository.class).getAllForConfiguration(id).isEmpty());
        assertTrue(bean(GroupRepository.class).getGroup(id, "Sales").isEmpty());
        assertEquals(List.of("mail"), nameInAd(id));
        assertTrue(bean(ConfigurationRepository.class).doesConfigurationExist(id));
    }

    @Test
    void aUserWhoIsNotAnAdministratorIsForbidden() throws Exception {
        int id = addConnection("Forbidden", "DC=example,DC=com", "");
        // Every REST resource and admin page answers 403 to a non-administrator, and 503 shows
        // that the delete attempt left the connection in place.
        assertEquals(403, get(REST + "/connection/" + id + "/test", "user").statusCode());
        assertEquals(403, call("DELETE", REST + "/connection/" + id + "/data", "user", null).statusCode());
        assertEquals(403, call("POST", REST + "/user/test?userName=jsmith&testConfId=" + id, "user", null).statusCode());
        assertEquals(403, get(REST + "/user/field/1/visibility/groups", "user").statusCode());
        assertEquals(403, call("PUT", REST + "/group/field/1/nameInJira?value=x", "user", "{}").statusCode());
        assertEquals(403, get(ADMIN + "ADIntegrationConfiguration.jspa", "user").statusCode());
        assertEquals(403, get(ADMIN + "ADIntegrationConfiguration!deleteConfiguration.jspa?configurationId=" + id, "user").statusCode());
        assertEquals(403, call("POST", ADMIN + "ADAddConfiguration!save.jspa", "user", "name=x").statusCode());
        assertTrue(bean(ConfigurationRepository.class).doesConfigurationExist(id));
    }

    private static int addConnection(String name, String baseDn) throws Exception {
        // Selects three predefined user fields and four predefined group fields by the form's
        // values.
        return addConnection(name, baseDn, "&selectedField=1&selectedField=8&selectedField=10&selectedGroupsField=managedBy&selectedGroupsField=mail"
                + "&selectedGroupsField=description&selectedGroupsField=name");
    }

    /** Adds a connection to the LDAP stand-in through the add form, as an admin does. */
    private static int addConnection(String name, String baseDn, String predefinedFields) throws Exception {
        // Posts a complete, valid add form. The cron expression "0 0 0 * * ?" is in Quartz form,
        // seconds first, meaning daily at midnight, and the edit test at 347 checks that it was
        // stored. deleteForInactivePeriod is -1 and group synchronization is on.
        return savedId(call("POST", ADMIN + "ADAddConfiguration!save.jspa", "admin", "name=" + enc(name)
                + "&url=" + enc(jira.getLdap().getUrl()) + "&userDn=" + enc(jira.getLdap().getBindDn())
                + "&password=" + enc(jira.getLdap().getBindPassword()) + "&baseDn=" + enc(baseDn)
                + "&userSynchLogin=sAMAccountName&userFilter=" + enc("(objectClass=user)") + "&enabled=on&runPeriodically=on"
                + "&cronExpression=" + enc("0 0 0 * * ?") + "&deleteForInactivePeriod=-1&synchronizeGroup=on&groupAttributeName=cn"
                + "&groupFilter=" + enc("(objectClass=group)") + "&memberAttributeName=member" + predefinedFields));
    }

    private static int addUserField(int configurationId, String nameInAd, String nameInJira, String type, String groups) throws Exception {
        // The groups string is appended unencoded, so it can carry several visibilityGroups
        // values, as at 393; with an empty string, one empty value is posted.
        call("POST", ADMIN + "ADAddField!save.jspa", "admin", "configurationId=" + configurationId + "&ldapFieldName=" + nameInAd
                + "&jiraFieldName=" + nameInJira + "&ldapFieldType=" + type + "&showOnPanel=on&visibilityGroups=" + groups);
        // The id is found by AD name, so two fields with the same AD name in one connection would
        // make this lookup ambiguous.
        return bean(UserFieldRepository.class).getFieldByNameInAd(configurationId, nameInAd).orElseThrow().getId();
    }

    private static int savedId(HttpResponse<String> response) {
        // A successful save answers 302. On failure, the body (the form with its errors) becomes
        // the assertion message.
        assertEquals(302, response.statusCode(), response.body());
        // The configuration id must end the Location header, since the pattern is anchored with
        // "$".
        Matcher id = Pattern.compile("ADIntegrationConfiguration\\.jspa\\?configurationId=(\\d+)$")
                .matcher(response.headers().firstValue("Location").orElse(""));
        assertTrue(id.find(), response.headers().toString());
        return Integer.parseInt(id.group(1));
    }

    private static List<String> nameInAd(int configurationId) {
        // Sorted so that comparisons do not depend on the order the repository returns.
        return bean(UserFieldRepository.class).getAll(configurationId).stream().map(UserField::getNameInAd).sorted().collect(Collectors.toList());
    }

    private static Set<String> groups(int fieldId) {
        return bean(VisibilityGroupRepository.class).getVisibilityGroups(fieldId).stream().map(VisibilityGroup::getGroupName).collect(Collectors.toSet());
    }

    /** @return the part of the connections page that shows this connection */
    private static String section(String page, int id) {
        // The closing quote in the search text stops "connection-1" from matching the block of
        // "connection-12".
        int start = page.indexOf("id=\"connection-" + id + "\"");
        assertTrue(start >= 0, page);
        // The search starts after this block's own id, so it finds the next connection's div; when
        // there is none, the section runs to the end of the page.
        int end = page.indexOf("<div id=\"connection-", start + 1);
        return page.substring(start, end < 0 ? page.length() : end);
    }

    private static String enc(String value) {
        // Form values are URL-encoded in UTF-8, so spaces become "+", and "=" and "," are escaped.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
