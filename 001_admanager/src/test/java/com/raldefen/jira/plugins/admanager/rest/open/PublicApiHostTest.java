/*
 * Checks the plug-in's public REST resources under /rest/admanager/1.0/public/ and the Java
 * managers exported through OSGi, with each test building its own synchronized connection.
 * synchronizedConnection creates a uniquely named connection with three user fields and one group
 * field, runs its job and returns the stored row; json, map and assertAnswer turn responses into
 * trees, string maps or one status-and-body comparison. The tests cover reads by connection id or
 * name, paging, updates with password encryption, access for anonymous, ordinary and whitelisted
 * callers, and how each entry point answers once the licence is off.
 */
package com.raldefen.jira.plugins.admanager.rest.open;

import static com.atlassian.scheduler.JobRunnerResponse.RunOutcome.SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.fields.config.manager.FieldConfigManager;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.jira.plugins.admanager.HostTest;
import com.raldefen.jira.plugins.admanager.api.ConnectionManager;
import com.raldefen.jira.plugins.admanager.api.GroupAttributeManager;
import com.raldefen.jira.plugins.admanager.api.UserAttributeManager;
import com.raldefen.jira.plugins.admanager.api.dto.ConnectionDTO;
import com.raldefen.jira.plugins.admanager.api.dto.UserFieldDTO;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.EncryptionManager;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.entity.Configuration;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.repository.ConfigurationRepository;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.entity.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.repository.GroupFieldRepository;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldType;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.entity.UserField;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.repository.UserFieldRepository;
import com.raldefen.jira.plugins.admanager.customfield.api.AttributesCFConfigurationManager;
import com.raldefen.jira.plugins.admanager.customfield.api.CFConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.api.Field;
import com.raldefen.jira.plugins.admanager.customfield.persistence.entity.CustomFieldConfiguration;
import com.raldefen.jira.plugins.admanager.customfield.persistence.repository.CustomFieldConfigurationRepository;
import com.raldefen.jira.plugins.admanager.synchronization.SynchronizationManager;
import com.raldefen.jira.plugins.admanager.util.ActiveDirectoryAttributeManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import standin.data.AppProperties;

/** The public REST API and the Java API exported to other plug-ins, on connections synchronized from the LDAP stand-in. */
class PublicApiHostTest extends HostTest {

    /**
     * Base path of the public REST resources; each test appends its resource path.
     */
    private static final String PUBLIC = "/rest/admanager/1.0/public/";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Gives each connection a distinct name ("AD 1", "AD 2", …), since several tests create one in
     * the same host and lookups by name must find exactly one.
     */
    private static final AtomicInteger NAMES = new AtomicInteger();

    @Test
    void theGetsAnswerTheSynchronizedValuesByIdOrName() throws Exception {
        // Each test sets the licence itself because the connections are built per test.
        licensed(true);
        Configuration connection = synchronizedConnection();
        int id = connection.getId();
        String name = connection.getName();

        // The listing is keyed by connection name and gives the directory names of its user fields
        // in creation order.
        assertEquals(List.of("department", "title", "manager"), JSON.convertValue(json(PUBLIC + "connection").get(name), List.class));
        // The REST answers key values by directory attribute name, while the Java managers key
        // them by Jira name.
        Map<String, String> jsmith = Map.of("department", "Sales", "title", "Manager", "manager", "bwayne");
        assertEquals(jsmith, map(json(PUBLIC + "connection/" + id + "/user/jsmith")));
        // The connection name has a space, encoded by hand as %20 for the path.
        assertEquals(jsmith, map(json(PUBLIC + "connection/" + name.replace(" ", "%20") + "/user/jsmith")));
        assertEquals(jsmith, map(json(PUBLIC + "user/jsmith").get(name)));
        // The field endpoint answers the bare value as text, not JSON; the field may be named by
        // its directory name or by its numeric id.
        assertEquals("Sales", get(PUBLIC + "connection/" + id + "/user/jsmith/field/department", "admin").body());
        assertEquals("Manager", get(PUBLIC + "connection/" + id + "/user/jsmith/field/"
                + bean(UserFieldRepository.class).getFieldByNameInAd(id, "title").orElseThrow().getId(), "admin").body());

        // With size=1 over two users, page 2 holds one user and pageInfo reports current 2,
        // pageSize 1, totalPages 2 and totalElements 2.
        JsonNode page = json(PUBLIC + "connection/" + id + "/user?usernames=jsmith,adoe&fields=department&size=1&page=2");
        assertEquals("{\"current\":2,\"pageSize\":1,\"totalPages\":2,\"totalElements\":2}", page.get("pageInfo").toString());
        assertEquals(1, page.get("content").size());
        JsonNode user = page.get("content").get(0);
        assertEquals(name, user.get("configurationName").asText());
        // Which of the two users lands on page 2 is not fixed, so the expected department is
        // chosen from the returned username.
        assertEquals(Map.of("department", "jsmith".equals(user.get("username").asText()) ? "Sales" : "IT"), map(user.get("fields")));
        // The cross-connection user search takes connection names and user keys and finds the
        // single matching user.
        JsonNode all = json(PUBLIC + "user?configurationNames=" + name.replace(" ", "%20") + "&userkeys=jsmith");
        assertEquals(1, all.get("pageInfo").get("totalElements").asInt());
        assertEquals(jsmith, map(all.get("content").get(0).get("fields")));

        // Each invalid request is sent twice and must answer the same message both times.
        for (int twice = 0; twice < 2; twice++) {
            assertAnswer(400, "Invalid connection id or name.", get(PUBLIC + "connection/999/user/jsmith", "admin"));
            assertAnswer(400, "Invalid user key or name.", get(PUBLIC + "user/nobody", "admin"));
            assertAnswer(400, "Invalid field id or name.", get(PUBLIC + "connection/" + id + "/user/jsmith/field/nofield", "admin"));
        }
    }

    @Test
    void anUpdateChangesTheConnectionAndTheUsersValuesAndInvalidBodiesAnswer400() throws Exception {
        licensed(true);
        int id = synchronizedConnection().getId();
        String renamed = "Renamed " + id;

        // The text block gets the connection id and new name from formatted; one update renames
        // the connection, sets a new password and changes jsmith's department beside an unknown
        // field.
        HttpResponse<String> update = call("PUT", PUBLIC + "update", "admin", """
                {"connectionId": "%d", "update": [{"connection": [{"name": "%s", "password": "new-secret"}],
                  "data": [{"userKey": "jsmith", "fields": [{"department": "Marketing", "unknown": "x"}]}]}]}
                """.formatted(id, renamed));
        // The response body is shown if the update does not answer 200.
        assertEquals(200, update.statusCode(), update::body);
        Configuration stored = bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow();
        assertEquals(renamed, stored.getName());
        // The stored password differs from the plain text but decrypts back to it, so the update
        // encrypts it.
        assertNotEquals("new-secret", stored.getPassword());
        assertEquals("new-secret", bean(EncryptionManager.class).decrypt(stored.getPassword()));
        // Reading by the new name proves the rename, and only department changed among the user's
        // values.
        assertEquals(Map.of("department", "Marketing", "title", "Manager", "manager", "bwayne"),
                map(json(PUBLIC + "connection/" + renamed.replace(" ", "%20") + "/user/jsmith")));

        // An empty user key is caught by validation, whose error names the path
        // update[0].data[0].userKey; the whole body is compared.
        HttpResponse<String> invalid = call("PUT", PUBLIC + "update", "admin",
                "{\"connectionId\": \"" + id + "\", \"update\": [{\"data\": [{\"userKey\": \"\", \"fields\": []}]}]}");
        assertAnswer(400, "{\"errorMessages\":[\"Payload contains errors.\"],"
                + "\"errors\":[{\"field\":\"update[0].data[0].userKey\",\"error\":\"must not be empty\"}]}", invalid);
        // A connection id that is neither a known id nor a known name answers 400.
        assertAnswer(400, "Invalid connection id or name.", call("PUT", PUBLIC + "update", "admin",
                "{\"connectionId\": \"nothing\", \"update\": []}"));
    }

    @Test
    void onlyAdministratorsAndWhitelistedUsersMayCall() throws Exception {
        licensed(true);
        // The host's ApplicationProperties bean is the AppProperties class, whose setString
        // changes the whitelist for this test.
        AppProperties properties = (AppProperties) bean(ApplicationProperties.class);
        // A null user sends no credentials and gets 401; a logged-in user who is not an
        // administrator gets 403.
        assertAnswer(401, "Access is denied due to invalid credentials", get(PUBLIC + "connection", null));
        assertEquals(403, get(PUBLIC + "connection", "user").statusCode());
        // The whitelist is a comma-separated list; " user" with its leading space still grants
        // access, so entries are matched after trimming.
        properties.setString("deviniti.adas.rest.whitelist", "someone, user");
        try {
            assertEquals(200, get(PUBLIC + "connection", "user").statusCode());
        } finally {
            // Cleared in finally so later tests see no whitelist even when the assertion fails.
            properties.setString("deviniti.adas.rest.whitelist", null);
        }
    }

    @Test
    void theExportedManagersAnswerTheSynchronizedConnectionFieldsAndValues() throws Exception {
        licensed(true);
        Configuration connection = synchronizedConnection();
        int id = connection.getId();
        String name = connection.getName();

        // The managers are taken from OSGi, as another plug-in would get them.
        ConnectionManager connections = ComponentAccessor.getOSGiComponentInstanceOfType(ConnectionManager.class);
        ConnectionDTO byId = connections.getConnection(id);
        assertEquals(name, byId.getName());
        // User fields come back in creation order, by directory name.
        assertEquals(List.of("department", "title", "manager"), byId.getUserFields().stream().map(UserFieldDTO::getNameInAd).toList());
        assertEquals(id, connections.getConnection(name).getId());
        assertTrue(connections.getConnections().stream().anyMatch(dto -> dto.getId() == id));

        UserAttributeManager users = ComponentAccessor.getOSGiComponentInstanceOfType(UserAttributeManager.class);
        UserFieldDTO department = users.getField(name, "department");
        assertEquals("Department", department.getNameInJira());
        assertEquals(department.getId(), users.getField(id, "department").getId());
        // The Java API keys values by Jira field name, unlike the REST answers.
        Map<String, String> jsmith = Map.of("Department", "Sales", "Title", "Manager", "Manager", "bwayne");
        assertEquals(jsmith, users.getAttributes("jsmith", id));
        assertEquals(jsmith, users.getAttributes("jsmith", name));
        assertEquals("Sales", users.getAttribute("jsmith", department.getId()));
        assertEquals("Manager", users.getAttribute("jsmith", name, "Title"));

        GroupAttributeManager groups = ComponentAccessor.getOSGiComponentInstanceOfType(GroupAttributeManager.class);
        assertEquals("Group description", groups.getField(name, "description").getNameInJira());
        // The group IT's description comes from the directory through the group field created in
        // synchronizedConnection.
        assertEquals(Map.of("Group description", "IT department"), groups.getAttributes("IT", name));
        assertEquals("IT department", groups.getAttribute("IT", id, "Group description"));

        // The older manager gives the same data; its field id getter is getID.
        ActiveDirectoryAttributeManager legacy = ComponentAccessor.getOSGiComponentInstanceOfType(ActiveDirectoryAttributeManager.class);
        assertEquals(name, legacy.getConnection(id).getName());
        assertEquals(department.getId(), legacy.getField(name, "department").getID());
        assertEquals(jsmith, legacy.getUserAttributes("jsmith", id));
        assertEquals("bwayne", legacy.getUserAttribute("jsmith", name, "Manager"));

        // Stores a configuration for custom field 10108 that takes department as its user source
        // and selected field.
        bean(CustomFieldConfigurationRepository.class).createOrUpdateConfiguration(CustomFieldConfiguration.builder()
                .cfId(10108L).fieldConfigId(10108L).fieldType(com.raldefen.jira.plugins.admanager.customfield.persistence.entity.FieldType.FIELD_FOR_REPORTER)
                .userFieldId(department.getId()).selectedFields(List.of(department.getId())).build());
        // The configuration is read back through the manager using Jira's field config with the
        // same id.
        CFConfiguration cf = ComponentAccessor.getOSGiComponentInstanceOfType(AttributesCFConfigurationManager.class)
                .getConfiguration(bean(FieldConfigManager.class).getFieldConfig(10108L));
        assertEquals("department", ((Field) cf.getUserSource().getValue()).getNameInAd());
        // Selected fields are grouped by connection id.
        assertEquals(List.of("Department"), cf.getFieldsByConnection().get(id).stream().map(Field::getNameInJira).toList());
    }

    @Test
    void withoutALicenceTheRestApiAnswersInvalidLicenseAndTheManagersNothing() throws Exception {
        // Synchronizes while licensed and then turns the licence off, so the data exists but every
        // entry point must hide it.
        licensed(true);
        Configuration connection = synchronizedConnection();
        licensed(false);
        int id = connection.getId();

        // Each GET path answers 403 with "Invalid License.".
        for (String path : List.of("connection", "connection/" + id + "/user/jsmith", "user", "user/jsmith")) {
            assertAnswer(403, "Invalid License.", get(PUBLIC + path, "admin"));
        }
        assertAnswer(403, "Invalid License.", call("PUT", PUBLIC + "update", "admin",
                "{\"connectionId\": \"" + id + "\", \"update\": [{\"connection\": [{\"name\": \"Unlicensed\"}]}]}"));
        // The refused update leaves the stored connection name unchanged.
        assertEquals(connection.getName(), bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow().getName());

        // Without a licence the managers answer empty lists, null, empty maps or an empty string
        // rather than throwing.
        assertEquals(List.of(), ComponentAccessor.getOSGiComponentInstanceOfType(ConnectionManager.class).getConnections());
        assertNull(ComponentAccessor.getOSGiComponentInstanceOfType(ConnectionManager.class).getConnection(id));
        UserAttributeManager users = ComponentAccessor.getOSGiComponentInstanceOfType(UserAttributeManager.class);
        assertNull(users.getField(id, "department"));
        assertEquals(Map.of(), users.getAttributes("jsmith", id));
        assertEquals("", users.getAttribute("jsmith", id, "Department"));
        assertEquals(Map.of(), ComponentAccessor.getOSGiComponentInstanceOfType(GroupAttributeManager.class).getAttributes("IT", id));
        ActiveDirectoryAttributeManager legacy = ComponentAccessor.getOSGiComponentInstanceOfType(ActiveDirectoryAttributeManager.class);
        // The older manager answers null where the newer ones answer empty collections.
        assertNull(legacy.getConnections());
        assertNull(legacy.getUserAttributes("jsmith", id));
    }

    /**
     * A connection to the LDAP stand-in (text fields department and title, user field manager, group field
     * description), synchronized once as its scheduled job runs.
     */
    private static Configuration synchronizedConnection() {
        // Besides the user settings, group synchronization is on, using cn as the group name,
        // groups found by objectCategory=group and members read from member.
        Configuration configuration = bean(ConfigurationRepository.class).createConfiguration(Configuration.builder()
                .name("AD " + NAMES.incrementAndGet()).url(jira.getLdap().getUrl()).userDn(jira.getLdap().getBindDn())
                .password(bean(EncryptionManager.class).encrypt(jira.getLdap().getBindPassword())).baseDn(jira.getLdap().getBaseDn())
                .userLoginField("sAMAccountName").userFilter("(&(objectCategory=person)(sAMAccountName=*))")
                .deleteForInactivePeriod("-1").cronExpression("0 0 0 * * ?").enabled(true)
                .synchronizeGroup(true).groupAttributeName("cn").groupFilter("(objectCategory=group)")
                .groupMemberAttributeName("member").build());
        int id = configuration.getId();
        UserFieldRepository fields = bean(UserFieldRepository.class);
        fields.createField(UserField.builder().configurationId(id).nameInAd("department").nameInJira("Department").fieldType(FieldType.TEXT).build());
        fields.createField(UserField.builder().configurationId(id).nameInAd("title").nameInJira("Title").fieldType(FieldType.TEXT).build());
        fields.createField(UserField.builder().configurationId(id).nameInAd("manager").nameInJira("Manager").fieldType(FieldType.USER).build());
        bean(GroupFieldRepository.class).createField(GroupField.builder().configurationId(id).nameInAd("description")
                .nameInJira("Group description").build());
        // Registers the job and runs it at once by the id built from the connection id; the test
        // fails unless it reports SUCCESS.
        bean(SynchronizationManager.class).scheduleSynchronizations(configuration);
        assertEquals(SUCCESS, jira.getPlatform().getScheduler().runNow(JobId.of("Periodical SyncJob for id=" + id)).getRunOutcome());
        // Reloads the row so the caller sees what was stored after synchronization.
        return bean(ConfigurationRepository.class).getConfiguration(id).orElseThrow();
    }

    private static JsonNode json(String path) throws Exception {
        // Reads as admin and requires 200, showing the body when not.
        HttpResponse<String> response = get(path, "admin");
        assertEquals(200, response.statusCode(), response::body);
        return JSON.readTree(response.body());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> map(JsonNode node) {
        // convertValue to the raw Map type gives an unchecked result, hence the suppression.
        return JSON.convertValue(node, Map.class);
    }

    private static void assertAnswer(int status, String body, HttpResponse<String> response) {
        // Status and body are joined into one string so a failure shows both at once.
        assertEquals(status + " " + body, response.statusCode() + " " + response.body());
    }
}
