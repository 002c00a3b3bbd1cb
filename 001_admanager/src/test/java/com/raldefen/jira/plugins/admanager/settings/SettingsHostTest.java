package com.raldefen.jira.plugins.admanager.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.JiraStandIn;

/** J15: the plug-in settings over HTTP, through the Jira stand-in started as the program wires it. */
class SettingsHostTest {

    private static final String SETTINGS = "/rest/admanager/1.0/settings";

    @TempDir
    static Path home;

    private static JiraStandIn jira;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        jira = JiraStandIn.start(JiraStandIn.Settings.of(home));
    }

    @AfterAll
    static void stop() {
        jira.close();
    }

    @Test
    void settingsDefaultToTrueAndKeepWhatIsSavedAcrossARestart() throws Exception {
        assertEquals("{\"allowAnalytics\":true}", send(get(SETTINGS, "admin", "admin")).body());

        HttpResponse<String> saved = send(authorized(request(SETTINGS), "admin", "admin")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"allowAnalytics\":false}")).build());
        assertEquals(200, saved.statusCode());
        assertEquals("{\"allowAnalytics\":false}", send(get(SETTINGS, "admin", "admin")).body());

        jira.close();
        jira = JiraStandIn.start(JiraStandIn.Settings.of(home));
        HttpResponse<String> afterRestart = send(get(SETTINGS, "admin", "admin"));
        assertEquals(200, afterRestart.statusCode());
        assertEquals("{\"allowAnalytics\":false}", afterRestart.body());
    }

    @Test
    void aUserWhoIsNotAnAdministratorIsForbidden() throws Exception {
        assertEquals(403, send(get(SETTINGS, "user", "user")).statusCode());
    }

    @Test
    void aRequestWithoutCredentialsIsUnauthorized() throws Exception {
        HttpResponse<String> response = send(request(SETTINGS).GET().build());
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    }

    @Test
    void theSettingsPageRenders() throws Exception {
        HttpResponse<String> page = send(get("/secure/admin/ADSettings.jspa", "admin", "admin"));
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("<h1>AD integration manager settings</h1>"), page.body());
        assertTrue(page.body().contains(SETTINGS), page.body());
    }

    private HttpRequest get(String path, String user, String password) {
        return authorized(request(path), user, password).GET().build();
    }

    private static HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(jira.getBaseUrl() + path)).header("Accept", "application/json, text/html");
    }

    private static HttpRequest.Builder authorized(HttpRequest.Builder request, String user, String password) {
        return request.header("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    private HttpResponse<String> send(HttpRequest request) throws Exception {
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
