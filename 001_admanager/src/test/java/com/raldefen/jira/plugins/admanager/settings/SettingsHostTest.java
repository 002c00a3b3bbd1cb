/*
 * Exercises the plug-in settings REST resource and the settings admin page over HTTP against a
 * running JiraStandIn. It covers the default value, a saved value surviving a restart on the same
 * home directory, and the 401 and 403 answers for callers without credentials or without
 * administrator rights, all through the inherited jira, home, get and call members.
 */
package com.raldefen.jira.plugins.admanager.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldefen.jira.plugins.admanager.HostTest;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import standin.JiraStandIn;

/** The plug-in settings over HTTP, through the Jira stand-in started as the program wires it. */
class SettingsHostTest extends HostTest {

    /**
     * Path of the settings resource; the page test also expects this path inside the rendered
     * HTML.
     */
    private static final String SETTINGS = "/rest/admanager/1.0/settings";

    @Test
    void settingsDefaultToTrueAndKeepWhatIsSavedAcrossARestart() throws Exception {
        assertEquals("{\"allowAnalytics\":true}", get(SETTINGS, "admin").body());

        assertEquals(200, call("POST", SETTINGS, "admin", "{\"allowAnalytics\":false}").statusCode());
        assertEquals("{\"allowAnalytics\":false}", get(SETTINGS, "admin").body());

        // Starting a new instance on the same home makes the next read come from what was stored,
        // not from the first instance's memory; jira is reassigned so the later calls reach the
        // new instance.
        jira.close();
        jira = JiraStandIn.start(JiraStandIn.Settings.of(home));
        HttpResponse<String> afterRestart = get(SETTINGS, "admin");
        assertEquals(200, afterRestart.statusCode());
        assertEquals("{\"allowAnalytics\":false}", afterRestart.body());
    }

    @Test
    void aUserWhoIsNotAnAdministratorIsForbidden() throws Exception {
        assertEquals(403, get(SETTINGS, "user").statusCode());
    }

    @Test
    void aRequestWithoutCredentialsIsUnauthorized() throws Exception {
        HttpResponse<String> response = get(SETTINGS, null);
        assertEquals(401, response.statusCode());
        assertTrue(response.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic"));
    }

    @Test
    void theSettingsPageRenders() throws Exception {
        HttpResponse<String> page = get("/secure/admin/ADSettings.jspa", "admin");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("<h1>AD integration manager settings</h1>"), page.body());
        assertTrue(page.body().contains(SETTINGS), page.body());
    }
}
