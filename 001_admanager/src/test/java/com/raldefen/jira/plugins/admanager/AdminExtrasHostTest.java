/*
 * Drives the plug-in's extra admin features over HTTP against a Jira host that HostTest starts
 * once for the whole class. The features covered are the log-levels page and its add action, the
 * support-file download, the custom-field selectable and contexts REST resources, and the
 * migration page. Each test reaches an endpoint as "admin" or "user" through get, call or
 * download, then checks the status, the rendered HTML or JSON, and any side effect in live Log4j
 * logger levels. Before downloading, the support-file test writes ActiveObjects rows through
 * seedConnectionData and places two zip archives in the host's export folder. zip and unzip build
 * and read archives in memory, so contents can be compared byte for byte.
 */
package com.raldefen.jira.plugins.admanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.raldefen.jira.plugins.admanager.connection.configuration.persistence.ao.Configuration;
import com.raldefen.jira.plugins.admanager.connection.group.attribute.persistence.ao.GroupAttributeAO;
import com.raldefen.jira.plugins.admanager.connection.group.field.persistence.ao.GroupField;
import com.raldefen.jira.plugins.admanager.connection.group.persitence.ao.GroupAd;
import com.raldefen.jira.plugins.admanager.connection.user.attribute.persistence.ao.UserAttr;
import com.raldefen.jira.plugins.admanager.connection.user.field.persistence.ao.FieldAd;
import com.raldefen.jira.plugins.admanager.connection.user.persistence.ao.UserAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.java.ao.DBParam;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

import standin.data.Fields;

/** Log levels, support file, custom field helpers and migration page, through the Jira stand-in. */
class AdminExtrasHostTest extends HostTest {

    /**
     * The add action is the "!add" command of the same page, so a successful add can redirect back
     * to LOGGERS.
     */
    private static final String LOGGERS = "/secure/admin/AdLoggerAction.jspa";
    private static final String ADD_LOGGER = "/secure/admin/AdLoggerAction!add.jspa";
    /**
     * Logger names must start with this prefix; aLoggerOutsideThePluginOrABlankLevelIsRefused
     * shows a name outside it being refused.
     */
    private static final String PLUGIN = "com.raldefen.jira.plugins.admanager";

    @Test
    void theLogLevelsPageListsThePluginsLoggersAndAddChangesALevelAtRunTime() throws Exception {
        String page = get(LOGGERS, "admin").body();
        // The expected text includes the newline and indentation between the two cells, so this
        // check depends on the page template's exact whitespace; the plug-in's root logger is
        // listed at INFO.
        assertTrue(page.contains("<td class=\"logger-name\">" + PLUGIN + "</td>\n        <td class=\"logger-level\">INFO</td>"), page);

        // The body does not start with "{" or "[", so call sends it as a form.
        HttpResponse<String> added = call("POST", ADD_LOGGER, "admin", "loggerName=" + PLUGIN + ".ldap&loggerLevel=DEBUG");
        // HostTest's client never follows redirects, so the 302 of a successful add is seen as it
        // is.
        assertEquals(302, added.statusCode());
        assertTrue(added.headers().firstValue("Location").orElse("").endsWith(LOGGERS), added.headers().toString());
        // Log4j loggers inherit by dotted name, so DEBUG set on the ".ldap" package reaches a
        // class logger below it, while a sibling package at 57 keeps its inherited level.
        assertTrue(LogManager.getLogger(PLUGIN + ".ldap.LdapConnectionService").isDebugEnabled());
        assertFalse(LogManager.getLogger(PLUGIN + ".settings.SettingsAction").isDebugEnabled());
        assertTrue(get(LOGGERS, "admin").body()
                .contains("<td class=\"logger-name\">" + PLUGIN + ".ldap</td>\n        <td class=\"logger-level\">DEBUG</td>"));
    }

    @Test
    void aLoggerOutsideThePluginOrABlankLevelIsRefused() throws Exception {
        // A refused add answers 200 with the form shown again and the error HTML-escaped, instead
        // of redirecting.
        HttpResponse<String> outside = call("POST", ADD_LOGGER, "admin", "loggerName=org.apache&loggerLevel=DEBUG");
        assertEquals(200, outside.statusCode());
        assertTrue(outside.body().contains("Package name must start with &quot;" + PLUGIN + "&quot;."), outside.body());
        // The refusal must also leave the live level of loggers under the named package unchanged.
        assertFalse(LogManager.getLogger("org.apache.Anything").isDebugEnabled());

        HttpResponse<String> blank = call("POST", ADD_LOGGER, "admin", "loggerName=" + PLUGIN + ".sync&loggerLevel=");
        assertTrue(blank.body().contains("Logging Level can&#39;t be empty."), blank.body());
        // The trailing "<" matches the end of a logger-name cell, so this proves no row for the
        // ".sync" logger was added without also matching a longer name.
        assertFalse(get(LOGGERS, "admin").body().contains(PLUGIN + ".sync<"));
    }

    @Test
    void theSupportFileHoldsThePluginsDumpAndTheNamedJiraSupportZip() throws Exception {
        // The seeded data holds one row of each kind, so every section of the dump has something
        // to show.
        seedConnectionData();
        // These bytes are kept so that the copy inside the download can be compared with them at
        // 86.
        byte[] jiraZip = zip(Map.of("application.xml", "<jira-support/>"));
        Files.createDirectories(home.resolve("export"));
        Files.write(home.resolve("export").resolve("Jira_support_1.zip"), jiraZip);
        // A second archive sits beside the first, so the test proves that only the file named in
        // the query is bundled.
        Files.write(home.resolve("export").resolve("Jira_support_2.zip"), zip(Map.of("other.xml", "x")));

        HttpResponse<byte[]> response = download("/rest/admanager/1.0/supportfile?jiraSupportFileName=Jira_support_1.zip", "admin:admin");
        assertEquals(200, response.statusCode());
        Map<String, byte[]> entries = unzip(response.body());
        // unzip keeps entry order, so this checks both which entries the answer holds and their
        // order: the plug-in's HTML dump first, then the named archive.
        assertEquals(List.of("ad-integration-data.html", "Jira_support_1.zip"), List.copyOf(entries.keySet()));
        assertArrayEquals(jiraZip, entries.get("Jira_support_1.zip"));
        String html = new String(entries.get("ad-integration-data.html"), StandardCharsets.UTF_8);
        // Each expected heading or cell comes from one seeded row, and every section heading names
        // the seeded connection.
        for (String expected : List.of("<h3>Connection configurations</h3>", "<td>Support connection</td>",
                "<h3>Fields configurations for connection Support connection</h3>", "<td>Department</td>",
                "<h3>Users for connection Support connection</h3>", "<td>jsmith</td>", "<td>Sales Dept</td>",
                "<h3>Group Fields for connection Support connection</h3>", "<td>Group description</td>",
                "<h3>Groups for connection Support connection</h3>", "<td>Managers</td>", "<td>Managers of the company</td>")) {
            assertTrue(html.contains(expected), expected + " in " + html);
        }
        // The value stored in the PASSWORD_ENCRYPTED column must not be copied into the dump.
        assertFalse(html.contains("svc-secret"));

        String page = get("/secure/admin/ADSupport.jspa", "admin").body();
        assertTrue(page.contains("<h1>Support</h1>"), page);
        // The link leaves the file name empty after "=", to be completed in the browser.
        assertTrue(page.contains("href=\"" + jira.getBaseUrl() + "/rest/admanager/1.0/supportfile?jiraSupportFileName="), page);
    }

    @Test
    void selectableFieldsAreListedAndAFieldsContextsShowWhichIsDefault() throws Exception {
        // With a null body, call sends the POST without content or Content-Type; the expected list
        // holds three fields ordered by id.
        HttpResponse<String> selectable = call("POST", "/rest/admanager/1.0/jira/customField/selectable", "admin", null);
        assertEquals("[{\"id\":\"customfield_10101\",\"name\":\"Department select\"},"
                + "{\"id\":\"customfield_10102\",\"name\":\"Departments\"},{\"id\":\"customfield_10106\",\"name\":\"Region\"}]",
                selectable.body());

        // a context (scheme) and its field configuration need not have the same id: the second context's id is the first's configuration's
        Fields fields = jira.getData().getFields();
        // The Office field is added to the host's live data, so the contexts resource sees it
        // without a restart.
        Fields.CustomFieldImpl office = fields.addField(10190, "Office", "Office of the user", Fields.SELECT);
        fields.addContext(office, 10190, 10191, "Default Configuration Scheme for Office", List.of());
        fields.addContext(office, 10191, 10192, "Office of ADM", List.of(jira.getData().getIssues().getProjectByKey("ADM").getId()));
        // Contexts are listed under their own ids (10190, 10191), not their configuration ids
        // (10191, 10192); the context with an empty project list is the one flagged as default.
        assertEquals("[{\"id\":10190,\"name\":\"Default Configuration Scheme for Office\",\"default\":true},"
                + "{\"id\":10191,\"name\":\"Office of ADM\",\"default\":false}]",
                get("/rest/admanager/1.0/jira/customField/customfield_10190/contexts", "admin").body());
        // For customfield_10100 the resource answers an empty array.
        assertEquals("[]", get("/rest/admanager/1.0/jira/customField/customfield_10100/contexts", "admin").body());
    }

    @Test
    void theMigrationPageRenders() throws Exception {
        HttpResponse<String> page = get("/secure/admin/ADMigration.jspa", "admin");
        // Only the status and the heading are checked.
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<h1>Migration</h1>"), page.body());
    }

    @Test
    void aUserWhoIsNotAnAdministratorIsForbidden() throws Exception {
        // download takes "name:password" directly, so the non-admin account's credentials are
        // spelt out here.
        assertEquals(403, download("/rest/admanager/1.0/supportfile?jiraSupportFileName=x.zip", "user:user").statusCode());
        assertEquals(403, call("POST", "/rest/admanager/1.0/jira/customField/selectable", "user", null).statusCode());
        assertEquals(403, get("/rest/admanager/1.0/jira/customField/customfield_10101/contexts", "user").statusCode());
        assertEquals(403, get(LOGGERS, "user").statusCode());
    }

    /**
     * Rows are created straight through ActiveObjects rather than through the forms, parents
     * first, because each child row takes its parent entity (connection, user, field or group) as
     * the value of its foreign-key column.
     */
    private static void seedConnectionData() {
        ActiveObjects ao = bean(ActiveObjects.class);
        // The password column gets a recognisable value that the dump check at 95 looks for.
        Configuration conf = ao.create(Configuration.class, p("NAME", "Support connection"), p("URL", jira.getLdap().getUrl()),
                p("PASSWORD_ENCRYPTED", "svc-secret"), p("ENABLED", false));
        FieldAd department = ao.create(FieldAd.class, p("CONFIGURATION_ID", conf), p("NAME_IN_AD", "department"),
                p("NAME_IN_JIRA", "Department"));
        UserAd user = ao.create(UserAd.class, p("CONFIGURATION_ID", conf),
                p("USER_KEY", jira.getData().getUsers().getUserByName("jsmith").getKey()));
        ao.create(UserAttr.class, p("USER_AD_ID", user), p("FIELD_ID", department), p("ATTR_VALUE", "Sales Dept"));
        GroupField description = ao.create(GroupField.class, p("CONFIGURATION_ID", conf), p("NAME_IN_AD", "description"),
                p("NAME_IN_JIRA", "Group description"));
        GroupAd group = ao.create(GroupAd.class, p("CONFIGURATION_ID", conf), p("GROUP_NAME", "Managers"),
                p("GROUP_DN", "CN=Managers,OU=Groups,DC=example,DC=com"));
        ao.create(GroupAttributeAO.class, p("GROUP_AD_ID", group), p("FIELD_ID", description),
                p("VALUE", "Managers of the company"));
    }

    /**
     * Shortens the column and value pairs passed to ao.create.
     */
    private static DBParam p(String column, Object value) {
        return new DBParam(column, value);
    }

    /** Asks for any type, as a browser following the support page's link does. */
    private static HttpResponse<byte[]> download(String path, String credentials) throws Exception {
        // Unlike call, this sets no Accept header and reads the body as bytes, since the answer is
        // a zip. A default HttpClient does not follow redirects either.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(jira.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Entries are written in the map's iteration order; every caller passes a single-entry map, so
     * that order does not matter here.
     */
    private static byte[] zip(Map<String, String> files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the last entry and writes the zip's
        // central directory before toByteArray is called at 171; without it, the archive would be
        // incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws Exception {
        // A LinkedHashMap keeps entries in the order they appear in the archive, which the check
        // at 85 relies on.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // readAllBytes stops at the end of the current entry, so each value holds exactly
                // one file.
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }
}
